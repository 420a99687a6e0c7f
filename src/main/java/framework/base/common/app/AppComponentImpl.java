package framework.base.common.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import framework.base.common.di.ServiceLocator;

public class AppComponentImpl implements AppComponent {
    private static final AppComponentImpl INSTANCE = new AppComponentImpl();

    public static AppComponentImpl getInstance() {
        return INSTANCE;
    }

    private PackageInfo packageInfo() {
        Context context = ServiceLocator.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getVersionName() {
        return packageInfo().versionName;
    }

    @Override
    public int getVersionCode() {
        return packageInfo().versionCode;
    }
}
