/*
 * Smooths a recorded GPS track in three passes. A first filter drops middle points lying 20 m or
 * more from the segment between the last kept point and the next input point. A per-axis
 * Kalman-style step then pulls each point toward the estimate before it. A second filter drops
 * points within 0.1 m of their segment. pointToSegmentDistance serves both filters, and the double
 * fields carry the filter's noise, error and gain from point to point.
 */
package app.data;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 路径平滑处理算法
 * 先进行过滤算法过滤,然后进行卡尔曼算法处理
 */
public final class PathSmoother {

    /**
     * 轨迹纠偏过程中的高斯噪声数值
     */
    public double lngNoise;
    public double latNoise;

    /**
     * These hold the previous estimate and the point being corrected, and are rewritten on every
     * inner filter step.
     */
    public double lngCurrent;
    public double latCurrent;
    public double lngNeighbor;
    public double latNeighbor;
    /**
     * 卡尔曼滤波后的估计值
     */
    public double lngFiltered;
    public double latFiltered;
    /**
     * 轨迹纠偏过程中的相应误差
     */
    public double lngError;
    public double latError;
    /**
     * 轨迹纠偏过程中的增益
     */
    public double lngGain;
    public double latGain;

    //给定坐标到线段的距离
    public static double pointToSegmentDistance(LatLng point, LatLng start, LatLng end) {
        // Longitude is x and latitude is y, so the projection is done in raw degrees and only the
        // final distance, from AMapUtils, is in meters. For example, a segment from (lat 0, lng 0)
        // to (lat 0.002, lng 0) and a point at (lat 0.001, lng 0.0005) give u = 0.5, foot (lat
        // 0.001, lng 0), and a distance of about 56 m.
        double startX = start.longitude, startY = start.latitude;
        double stopX = end.longitude, stopY = end.latitude;
        double pointX = point.longitude, pointY = point.latitude;
        double dx = stopX - startX, dy = stopY - startY;
        // u is 0 at the start and 1 at the end. For a zero-length segment the division gives NaN
        // or infinity, and the equality test sends that case to the start point.
        double u = ((pointX - startX) * dx + (pointY - startY) * dy) / (dx * dx + dy * dy);
        if (u < 0.0 || (startX == stopX && startY == stopY)) {
            return AMapUtils.calculateLineDistance(point, new LatLng(startY, startX));
        }
        if (u > 1) {
            return AMapUtils.calculateLineDistance(point, new LatLng(stopY, stopX));
        }
        // LatLng takes latitude first, hence the Y term comes before the X term.
        return AMapUtils.calculateLineDistance(point, new LatLng(startY + u * dy, startX + u * dx));
    }

    //利用路径构建卡尔曼滤波算法
    public final ArrayList smoothPath(List<LatLng> originPath) {
        //利用LIST链表构建路径
        List<LatLng> originData = null;
        // Paths of 2 or fewer points skip this first pass and are passed straight on; the Kalman
        // stage below takes any path of 2 or more points.
        if (originPath == null) {//路径为空则无法处理
            originData = null;
        } else if (originPath.size() > 2) {
            originData = new ArrayList<LatLng>();
            double distance1 = 0;//点到线段的距离

            for (int i = 0; i < originPath.size(); i++) {
                LatLng p0 = null;
                if (originData.size() == 0) {
                    p0 = null;
                } else {
                    // The anchor is the last kept point, not the previous input point, so after a
                    // dropped point the next one is measured from the same anchor. For example,
                    // with A, B, C where B lies 30 m off segment A–C, B is dropped and C, being
                    // last, is kept.
                    p0 = originData.get(originData.size() - 1);
                }
                LatLng p1 = originPath.get(i);
                if (p0 == null || i == originPath.size() - 1) {//第一个点或最后一个点
                    originData.add(p1);
                    continue;
                }
                LatLng p2 = originPath.get(i + 1);
                distance1 = pointToSegmentDistance(p1, p0, p2);
                // A point exactly 20 m off is dropped.
                if (distance1 < 20) {//20m移动距离
                    originData.add(p1);
                }
            }
        } else {//路径过短无法处理
            // This is the same list instance, not a copy.
            originData = originPath;
        }

        //返回列表,并把列表进行卡尔曼过滤
        ArrayList result = new ArrayList();
        if (originData != null && originData.size() > 1) {//原始路径大于1
            // Noise and error are reset at the start of every run so error left by a previous call
            // does not carry over.
            lngNoise = 0.001;//初始噪声为0.001.前后两次卡尔曼结果
            latNoise = 0.001;//初始噪声为0.001.前后两次卡尔曼结果
            lngError = 0.0005698402909980532;
            latError = 0.0005698402909980532;
            //据路径滤波
            //根据路径滤波算法
            LatLng lastl = originData.get(0);
            result.add(lastl);
            for (int i = 1; i < originData.size(); i++) {
                LatLng curl = originData.get(i); //第二个点
                //滤波
                if (this.lngNoise == 0 || this.latNoise == 0) {//如果噪声为零,则重新设置噪声
                    this.lngNoise = 0.001;
                    this.latNoise = 0.001;
                    this.lngError = 0.0005698402909980532;
                    this.latError = 0.0005698402909980532;
                }

                LatLng mLatLng = null;
                //卡尔曼过滤
                if (lastl != null && curl != null) {
                    // With noise 0.001 and error about 0.00057, the gain works out near 0.755 and
                    // the error stays near 0.00057. Each round keeps lastl fixed and moves the
                    // target to 0.755 of its offset from lastl. Five rounds therefore leave about
                    // 0.245 of the offset: a point 0.0001° east of the last estimate ends about
                    // 0.0000245° east of it.
                    for (int j = 0; j < 5; j++) {
                        double curLng = lastl.longitude;
                        double neighborLng = curl.longitude;
                        double curLat = lastl.latitude;
                        double neighborLat = curl.latitude;
                        //抽象为一个W和Z
                        lngCurrent = curLng;
                        lngNeighbor = neighborLng;
                        lngGain = Math.sqrt((lngNoise * lngNoise + lngError * lngError)) + 0;//噪声+错误//0.001 0.00058
                        double lngKalmanGain = Math.sqrt((lngGain * lngGain) / (lngGain * lngGain + lngNoise * lngNoise)) + 0;//卡尔曼增益
                        lngFiltered = lngCurrent + lngKalmanGain * (lngNeighbor - lngCurrent);//真实坐标
                        lngError = Math.sqrt((1d - lngKalmanGain) * lngGain * lngGain);//更新错误
                        latCurrent = curLat;
                        latNeighbor = neighborLat;
                        latGain = Math.sqrt((latNoise * latNoise + latError * latError)) + 0;
                        double latKalmanGain = Math.sqrt((latGain * latGain) / (latGain * latGain + latNoise * latNoise)) + 0;
                        latFiltered = latCurrent + latKalmanGain * (latNeighbor - latCurrent);
                        latError = Math.sqrt((1d - latKalmanGain) * latGain * latGain);
                        mLatLng = new LatLng((latFiltered) * 1, (lngFiltered) * 1);
                        //下一轮以本轮估计值作为观测点
                        curl = mLatLng;
                    }
                }

                // mLatLng stays null only when a point is null; that point is skipped and lastl is
                // kept.
                if (mLatLng != null) {
                    // The next input is pulled toward this estimate rather than toward the raw
                    // point, so the output trails the input.
                    lastl = mLatLng;
                    result.add(mLatLng);
                }
            }
        }
        // Results of 2 or fewer points, including the empty list from a null or one-point input,
        // are returned without the second pass.
        if (result.size() <= 2) {//过滤完后，再进行给定路径的过滤
            return result;
        } else {//原始列表大于2则再次过滤
            //根据路径过滤
            List<LatLng> originData2 = new ArrayList<LatLng>();
            for (int i = 0; i < result.size(); i++) {
                LatLng p0 = null;
                if (originData2.size() == 0) {
                    p0 = null;
                } else {
                    p0 = originData2.get(originData2.size() - 1);
                }
                // As in the first pass, the anchor is the last kept point.
                LatLng p1 = (LatLng) result.get(i);
                if (p0 == null || i == result.size() - 1) {//第一个点或最后一个点
                    originData2.add(p1);
                    continue;
                }
                LatLng p2 = (LatLng) result.get(i + 1);
                double d = pointToSegmentDistance(p1, p0, p2);
                // A point exactly 0.1 m off is also dropped.
                if (d > 0.1F) {//距离不大于0.1米，则过滤掉
                    originData2.add(p1);
                }
            }
            ArrayList result2 = new ArrayList();
            for (int i = 0; i < originData2.size(); i++) {
                result2.add(originData2.get(i));
            }
            return result2;
        }
    }

}
