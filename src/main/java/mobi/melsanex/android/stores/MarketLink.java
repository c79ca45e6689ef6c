/*
 * Builds a view Intent that opens an app's store page. It picks the Amazon store when that store
 * installed the package and Google Play otherwise. It falls back from the store app's URI scheme
 * to a web URL when no activity can handle the scheme.
 */
package mobi.melsanex.android.stores;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class MarketLink {

    public static Intent getAppMarketLink(Context ctx, String packageName) {

        PackageManager packageManager = ctx.getPackageManager();
        String installer = packageManager.getInstallerPackageName(packageName);
        // Only this exact installer name selects the Amazon links; any other or null installer
        // selects Play.
        boolean isAmazonInstall = "com.amazon.venezia".equals(installer);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isAmazonInstall) {
            intent.setData(Uri.parse("amzn://apps/android?p=" + packageName));
        } else {
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Any matching activity keeps the scheme URI; otherwise the same intent is given a browser
        // URL.
        if (resolveInfos.size() > 0) {
            return intent;
        }
        if (isAmazonInstall) {
            intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
        } else {
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
        }
        return intent;

    }

    public static Intent getAppMarketLink(Context ctx) {
        return getAppMarketLink(ctx, ctx.getPackageName());
    }
}
