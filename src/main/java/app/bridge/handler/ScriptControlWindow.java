/*
 * Builds the floating control panel for script runs and keeps its run button in step with the
 * script state. The constructor inflates the layout, wires the buttons to UiScriptManager and
 * registers the window as a status listener. Every start, pause, continue, end or fail callback
 * then posts a refresh of the button label to the App handler. Log visibility and centring offsets
 * are exposed for whatever hosts the root view.
 */
package app.bridge.handler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gibb.App;
import com.gibb.abtest.sdk.R;
import com.gibb.abtest.testcase.callback.TestCaseStatusNoticeListener;
import com.gibb.ui.KeyValueStore;

/**
 * 控制窗口
 */
public class ScriptControlWindow implements TestCaseStatusNoticeListener {

    private View rootView = null;
    public Button runOrPauseButton;
    public Button stopButton;
    public View closeIcon;
    public View logView;
    public ImageView arrowIcon;
    public TextView fixedText;
    public View fixedLayout;

    public TextView titleText;
    //标题栏
    public ViewGroup titleLayout;

    View contentLayout = null;

    /**
     * Registration happens after the views exist, so callbacks that arrive right away can already
     * refresh the button.
     */
    public ScriptControlWindow( ) {
        initViews();
        //注册服务的状态回调
        UiScriptManager.addStatusListener(this);
    }

    private void initViews() {
        // Inflated with no parent, so the caller must attach the root view to a window for it to
        // appear.
        rootView = LayoutInflater.from(App.getContext()).inflate(R.layout.script_run_ctrl_window,null);

        contentLayout =  rootView.findViewById(R.id.content_layout);
        closeIcon = rootView.findViewById(R.id.close_iv);
        arrowIcon = rootView.findViewById(R.id.clp_iv);
        fixedText = rootView.findViewById(R.id.fixedTv);
        runOrPauseButton =  rootView.findViewById(R.id.runOrPauseBtn);
        stopButton = rootView.findViewById(R.id.stopBtn);
        fixedLayout = rootView.findViewById(R.id.fixedTvLayout);
        logView = rootView.findViewById(R.id.logContent);
        titleText = rootView.findViewById(R.id.title_tv);
        titleLayout = rootView.findViewById(R.id.title_layout);

        // Showing and animating are posted to the App handler rather than done inline.
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                rootView.setVisibility(View.VISIBLE);
                ViewAnimator.animateShow(rootView,20);
            }
        });
        // Both buttons post a refresh after acting, so the label reflects the new script state.
        runOrPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRunPause();
                scheduleRefresh();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiScriptManager.getInstance().stopScripts();
                scheduleRefresh();
            }
        });
    }

    /**
     * With nothing running, the click starts a script. Otherwise it passes the inverse of the
     * current paused flag to notifyThreads, so a paused run is sent false and a running one is
     * sent true.
     */
    private void toggleRunPause() {
        if (!UiScriptManager.getInstance().hasRunningScripts()) {
            startScript();
            return;
        }
        boolean paused = UiScriptManager.getInstance().isPaused();
        UiScriptManager.getInstance().notifyThreads(!paused,0);
    }

    private boolean startedFromControl = false;
    public void setStartedFromControl(boolean startedFromControl) {
        this.startedFromControl = startedFromControl;
    }

    /**
     * The flag stored under __ctrl_startup_from records whether this window triggered the launch,
     * and the window is hidden after launching.
     */
    private void startScript() {
        if(UiScriptManager.getInstance().hasRunningScripts()){
            AppConfig.getInstance().showMessage("有脚本正在运行,请停止当前脚本");
        }else{
            //记录是否从本窗口触发启动
            KeyValueStore.getInstance().put("__ctrl_startup_from", startedFromControl);
            UiScriptManager.launch();
            AppConfig.getInstance().setWindowVisible(false);
        }
    }

    /**
     * Shows the run label when nothing is running; otherwise it shows continue or pause, depending
     * on the paused flag.
     */
    public void refreshRunButton(){
        boolean running = UiScriptManager.getInstance().hasRunningScripts();
        boolean paused = UiScriptManager.getInstance().isPaused();
        if (!running) {
            runOrPauseButton.setText("运行");
        } else {
            runOrPauseButton.setText(paused ? "继续" : "暂停");
        }
    }

    /**
     * Takes half the space left after the content's layout height: a 1920-pixel screen with a
     * 600-pixel panel gives 660. Without layout params it falls back to half the screen.
     */
    public int getCenterYOffset() {
        int windowHeight = ScreenUtils.getScreenSize(App.getContext())[1];
        if(contentLayout.getLayoutParams() != null){
            return  (windowHeight - contentLayout.getLayoutParams().height)/2;
        }
        return windowHeight/2;
    }
    public int getCenterXOffset() {
        int windowWidth = ScreenUtils.getScreenSize(App.getContext())[0];
        if(contentLayout.getLayoutParams() != null){
            return (windowWidth - contentLayout.getLayoutParams().width)/2;
        }
        return windowWidth/2;
    }

    public void showLog() {
        logView.setVisibility(View.VISIBLE);
        arrowIcon.setImageResource(R.drawable.ic_arrow_down);
    }

    /**
     * Ignored when the log view is null; otherwise it flips between shown with the down arrow and
     * hidden with the up arrow.
     */
    public void toggleLog() {
        if(logView == null) return;
        if (logView.getVisibility() == View.VISIBLE) {
            hideLog();
        } else {
            showLog();
        }
    }

    public void hideLog() {
        logView.setVisibility(View.GONE);
        arrowIcon.setImageResource(R.drawable.ic_arrow_up);
    }

    /**
     * Posting moves the label update onto the App handler's thread, whatever thread the status
     * callback arrives on.
     */
    public void scheduleRefresh() {
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshRunButton();
            }
        });
    }

    @Override
    public void onScriptFail(String actionName) {
        scheduleRefresh();
    }

    @Override
    public void onScriptContinue(String actionName) {
        scheduleRefresh();
    }

    @Override
    public void onScriptEndExec(String actionName) {
        scheduleRefresh();
    }

    @Override
    public void onScriptStartExec(String actionName) {
        scheduleRefresh();
    }

    @Override
    public void onScriptPause(String actionName) {
        scheduleRefresh();
    }

    @Override
    public void onServerStatusChange(boolean online) {

    }

    public View getRootView() {
        return rootView;
    }

}
