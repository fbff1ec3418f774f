/*
 * Maps a reflected field to the name it is resolved under.
 */
package app.bridge.handler;

import java.lang.reflect.Field;

public interface FieldNameResolver {
    String resolveName(Field field);
}
