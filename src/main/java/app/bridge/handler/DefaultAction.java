package app.bridge.handler;

@Keep
class DefaultAction extends BaseAction {
}
