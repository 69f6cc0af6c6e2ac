/*
 * Sends one GPS check-in to the school server on a background thread and shows the server's reply
 * as a toast. The caller fills the public fields before calling execute, including activity, which
 * is used for the toast. doInBackground adds the school number, uid and student number from
 * MainActivity.databaseHelper and builds a single-quoted JSON-like body. It gzips that body and
 * POSTs it to the stored school address plus "gpsAttendance". The string it settles on is handed
 * to onPostExecute and toasted.
 */
package app.data;

import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

//异步类 GPS打卡
public final class GpsAttendanceTask extends AsyncTask  {
    	
    	public String scheduleId;
    	public String attendanceType;
    	public String longitudeText;
    	public String latitudeText;/*	纬度*/
    	public Pedometer activity;
        @Override
        public final Object doInBackground(Object[] objects) {
            // This stays the result when the connection fails, when the reply is not HTTP 200, or
            // when an exception is thrown before a reply is read, because the empty catch below
            // swallows it. In those cases the user sees this default network-error text.
            String responseString = "网络通讯异常";
            URL url = null;
            InputStream in = null;
            ByteArrayOutputStream bo = null;
            try {
                // No separator is added here, so the stored address must end with its own slash.
                String httpUrl = MainActivity.databaseHelper.getSchoolAddress() + "gpsAttendance";
                url = new URL(httpUrl);
                HttpURLConnection httpConn = null;
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setUseCaches(false);
                httpConn.setRequestMethod("POST");
                // A connect or read that takes over 5 seconds throws and ends in the default
                // message.
                httpConn.setReadTimeout(5000);
                httpConn.setConnectTimeout(5000);
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                String schoolno = MainActivity.databaseHelper.getSchoolNo();/*	学校编号*/
                String studentNo = MainActivity.databaseHelper.getStudentNo();/*	学生编号*/
                // The coordinate is sent as one "longitude,latitude" string, with longitude first.
                String params = "{'schoolno':'"+schoolno+"','uid':'"+MainActivity.databaseHelper.getUid()+"'," +
                		"'studentno':'"+studentNo+"','atttype':'"+attendanceType+"'," +
                				"'scheduleid':'"+scheduleId+"','coordinate':'"+longitudeText+","+latitudeText+"'}";
                params.getBytes("UTF-8");
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpConn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
                httpConn.setRequestProperty("Charset", "UTF-8");
                httpConn.connect();
                OutputStream os = httpConn.getOutputStream();
                URLEncoder.encode(params, "UTF-8");
                // 请求体以GZIP压缩后发送
                ByteArrayOutputStream bos = new ByteArrayOutputStream(params.length());
                GZIPOutputStream gzip = new GZIPOutputStream(bos);
                gzip.write(params.getBytes());
                // Closing the gzip stream before toByteArray writes the gzip trailer; without that
                // the bytes sent would be an incomplete stream. The server receives these
                // compressed bytes, not the plain text.
                gzip.close();
                byte[] compressedBytes = bos.toByteArray();
                os.write(compressedBytes);
                os.flush();
                os.close();
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    bo = new ByteArrayOutputStream();
                    byte[] b= new byte[1024];
                    int len=in.read(b);
                    while(len!=-1) {
                    	bo.write(b, 0, len);
						len=in.read(b);						
					}
                    // The reply bytes are decoded with the platform default charset.
                    responseString = new String(bo.toByteArray()).toString();

                    if ("error".equals(responseString)) {// 判断是否为错误信息
                        return responseString;
                    }
                    // The reply is expected to be an object with result code "r" and message "m".
                    // {"r":"1","m":"SUCCESS"} becomes "打卡成功", {"r":"1","m":"late"} shows "late",
                    // and {"r":"0"} shows just "0". A reply that fails to parse or cast is shown
                    // as raw text, since responseString already holds it.
                    Map<String, Object> resMap = (Map<String, Object>) JSON.parse(responseString);
                    String ret = (String) resMap.get("r");// 读取返回值
                    if ("1".equals(ret)) {
                        try {
                            responseString =  (String) resMap.get("m");
                        } catch (ClassCastException e) {// 返回信息不是字符串时返回结果码
                            return ret;
                        }
                        if("SUCCESS".equals(responseString)){
        					responseString = "打卡成功";
                        }
                    } else { // 出现异常
                        responseString = ret;
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                    bo.close();
                } catch (Exception e) {

                }
            }
            return responseString;
        }

        @Override
        public final void onPreExecute() {

        }

        @Override
        public final void onProgressUpdate(Object[] values) {
            ((Integer[]) values)[0].intValue();
            throw new NullPointerException();
        }

        @Override
        public final void onPostExecute(Object result) {
        	// Every return path in doInBackground gives a String, so this cast holds. activity
        	// must have been set before execute.
        	Toast.makeText(activity, (String)result, Toast.LENGTH_SHORT ).show(); 
        }

        @Override
        public final void onCancelled() {
            // Cancellation only logs.
            System.out.println("cancle");
        }
    }
