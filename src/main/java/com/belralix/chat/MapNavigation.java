/*
 * Offers the user a list of navigation targets for a branch record and launches the chosen one.
 * open reads the address and optional coordinates from the JSON and converts the coordinates to
 * GCJ-02 with toGcj. From that result it derives WGS-84 for a geo: URI and BD-09 for one app's
 * deep link. It keeps only the app intents that resolve on the device and always adds a web map
 * when there is anything to show. The conversion methods are public and stateless, and gcjToWgs
 * works by calling toGcj repeatedly.
 */
package com.belralix.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MapNavigation {
    private MapNavigation() {}

    /** Lets the user pick an installed map app (or the web map) to navigate to a branch record. */
    public static void open(Activity activity, JSONObject branch) {
        // A JSON null or missing address becomes the empty string, so the app links fall back to a
        // search for an empty keyword only when coordinates are also absent.
        String address = branch.isNull("address") ? "" : branch.optString("address").trim();
        // Coordinates count only when both fields are present, non-null and non-blank; a value
        // that does not parse still yields NaN from optDouble.
        boolean hasCoordinates = !branch.isNull("latitude") && !branch.isNull("longitude")
                && branch.optString("latitude").trim().length() > 0
                && branch.optString("longitude").trim().length() > 0;
        String name = branch.optString("name", "门店");
        String encodedName = Uri.encode(name);
        double[] gcj = null, wgs = null, bd = null;
        if (hasCoordinates) {
            // Records without coordinate_system are treated as GCJ-02 and pass through toGcj
            // unchanged.
            gcj = toGcj(branch.optDouble("latitude"), branch.optDouble("longitude"),
                    branch.optString("coordinate_system", "gcj02"));
            wgs = gcjToWgs(gcj[0], gcj[1]);
            bd = gcjToBd(gcj[0], gcj[1]);
        }
        String[] packages = {"com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map"};
        String[] labels = {"高德地图", "百度地图", "腾讯地图"};
        // Each entry lines up by index with packages and labels. With coordinates the links plan a
        // route; without them they search for the address text.
        String[] uris = hasCoordinates
                ? new String[]{
                "amapuri://route/plan/?sourceApplication=SPX&dlat=" + gcj[0] + "&dlon=" + gcj[1] + "&dname=" + encodedName + "&dev=0&t=0",
                "baidumap://map/direction?destination=latlng:" + bd[0] + "," + bd[1] + "|name:" + encodedName + "&coord_type=bd09ll&mode=driving&src=andr.spx.chat",
                "qqmap://map/routeplan?type=drive&to=" + encodedName + "&tocoord=" + gcj[0] + "," + gcj[1] + "&referer=SPX"
        }
                : new String[]{
                "amapuri://search?keyword=" + Uri.encode(address) + "&sourceApplication=SPX",
                "baidumap://map/place/search?query=" + Uri.encode(address) + "&src=andr.spx.chat",
                "qqmap://map/search?keyword=" + Uri.encode(address) + "&referer=SPX"
        };
        ArrayList<String> choices = new ArrayList<>();
        ArrayList<Intent> intents = new ArrayList<>();
        // Only apps that resolve an activity for their intent are listed. choices and intents are
        // appended together, so the dialog's index maps straight to the intent.
        for (int i = 0; i < 3; i++) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uris[i])).setPackage(packages[i]);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                choices.add(labels[i]);
                intents.add(intent);
            }
        }
        if (hasCoordinates) {
            // The generic geo: URI takes WGS-84 coordinates, which is why the converted wgs pair
            // is used here rather than gcj.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + wgs[0] + "," + wgs[1]
                    + "?q=" + wgs[0] + "," + wgs[1] + "(" + encodedName + ")"));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                choices.add("其他地图");
                intents.add(intent);
            }
        }
        if (hasCoordinates || !address.isEmpty()) {
            choices.add("网页地图");
            // The web map is added without a resolve check. Its position parameter puts longitude
            // before latitude.
            String web = hasCoordinates
                    ? "https://uri.amap.com/marker?position=" + gcj[1] + "," + gcj[0]
                    + "&name=" + encodedName + "&coordinate=gaode&callnative=0"
                    : "https://uri.amap.com/search?keyword=" + Uri.encode(address);
            intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        }
        if (choices.isEmpty()) {
            AppNotice.show(activity, "暂无可用地图，请先完善门店地址");
            return;
        }
        // A failed launch shows a notice instead of letting the exception escape the click
        // listener.
        new AlertDialog.Builder(activity)
                .setTitle("选择导航应用 · " + name)
                .setItems(choices.toArray(new String[0]), (dialog, which) -> {
                    try { activity.startActivity(intents.get(which)); }
                    catch (Exception e) { AppNotice.show(activity, "地图暂不可用，请复制门店地址"); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Converts coordinates in the given system ("bd09", "wgs84", otherwise GCJ-02) to GCJ-02. */
    public static double[] toGcj(double latitude, double longitude, String system) {
        // This is the inverse of gcjToBd: it removes the fixed offset, then undoes the small
        // radius and angle perturbations in polar form.
        if ("bd09".equals(system)) {
            double x = longitude - 0.0065, y = latitude - 0.006;
            double z = Math.sqrt(x * x + y * y) - Math.sin(y * Math.PI * 3000.0 / 180.0) * 0.00002;
            double theta = Math.atan2(y, x) - Math.cos(x * Math.PI * 3000.0 / 180.0) * 0.000003;
            return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
        }
        // WGS-84 points outside the bounding rectangle and any other system string, including
        // null, are returned unchanged.
        if ("wgs84".equals(system) && !outsideChina(latitude, longitude)) {
            double x = longitude - 105.0, y = latitude - 35.0;
            double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
            double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
            dLat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
            dLon += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
            dLat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
            dLon += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
            dLat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
            dLon += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
            double radLat = latitude / 180.0 * Math.PI;
            double magic = 1 - 0.00669342162296594323 * Math.sin(radLat) * Math.sin(radLat);
            double sqrtMagic = Math.sqrt(magic);
            dLat = (dLat * 180.0) / ((6335552.717000426 / (magic * sqrtMagic)) * Math.PI);
            dLon = (dLon * 180.0) / ((6378245.0 / sqrtMagic) * Math.cos(radLat) * Math.PI);
            return new double[]{latitude + dLat, longitude + dLon};
        }
        return new double[]{latitude, longitude};
    }

    /**
     * Inverts toGcj by fixed-point iteration. The guess starts at the GCJ point, and each of the
     * five passes subtracts the error between toGcj(guess) and the target.
     */
    public static double[] gcjToWgs(double latitude, double longitude) {
        if (outsideChina(latitude, longitude)) return new double[]{latitude, longitude};
        double estimatedLat = latitude, estimatedLon = longitude;
        for (int i = 0; i < 5; i++) {
            double[] gcj = toGcj(estimatedLat, estimatedLon, "wgs84");
            estimatedLat -= gcj[0] - latitude; estimatedLon -= gcj[1] - longitude;
        }
        return new double[]{estimatedLat, estimatedLon};
    }

    public static double[] gcjToBd(double latitude, double longitude) {
        // Works in polar form: it perturbs the radius and angle slightly, then adds a fixed
        // latitude and longitude offset. It applies everywhere, with no bounding-box check.
        double z = Math.sqrt(longitude * longitude + latitude * latitude) + 0.00002 * Math.sin(latitude * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(latitude, longitude) + 0.000003 * Math.cos(longitude * Math.PI * 3000.0 / 180.0);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    private static boolean outsideChina(double latitude, double longitude) {
        // Returns true outside a fixed latitude and longitude rectangle, which controls whether
        // the WGS-84 and GCJ-02 conversions change the point.
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271;
    }
}
