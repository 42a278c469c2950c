/*
 * Application class whose lifecycle hooks only call super; isMainProcess finds this pid among the
 * running processes and compares that process's name to the package name, returning false when the
 * pid is not listed.
 */
package booth.com.lvluo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

public class LaunchApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public boolean isMainProcess(){
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()){
            if(process.pid == pid)
                return this.getApplicationInfo().packageName.equals(process.processName);
        }
        return false;
    }
}
