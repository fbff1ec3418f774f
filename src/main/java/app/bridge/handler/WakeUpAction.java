package app.bridge.handler;

import android.content.Intent;

import com.gibb.App;
import com.gibb.Loader;
import com.gibb.WhereActivity;

import org.json.JSONObject;

public class WakeUpAction extends PluginAction {

    public WakeUpAction(JSONObject object) {
        super(object);
    }

    @Override
    public void execute() {
        // Success is logged and reported only after the launch, so a failed start is only printed.
        try {
            Intent intent = Loader.getStartActivityIntent(WhereActivity.class.getName());
            // NEW_TASK is required when starting an activity from the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(intent);
            String msg = "召唤设备成功";
            log(msg);
            report(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
