/*
 * Downloads one kind of school configuration in the background and stores it in the local
 * database, chosen by mode: 0 for the run-area fencing, 1 for system parameters, 2 for the run
 * plan, and any other value for pass points. Each branch posts a single-quoted, JSON-like
 * parameter string through HttpHelper.post. It returns the raw reply when that is blank or
 * "error", parses it with fastjson, and acts only when field "r" is "1", reading records from
 * array "m". The result is "1" on success and "" otherwise, and the UI callbacks take no action
 * for any mode.
 */
package app.data;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.hongqingting.MainActivity;

import app.net.HttpHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class SyncTask extends AsyncTask<String, Integer, String> {

	/**
	 * Fixed at construction. Values other than 0, 1 and 2, including 3, fall to the default branch
	 * of doInBackground.
	 */
	public final int mode;

	public SyncTask(int mode) {
		this.mode = mode;
	}

	@Override
	protected void onPreExecute() {
		switch (mode) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		switch (mode) {
		case 0:
			try {
				String result = "1";
				// School number S01 gives {'schoolno':'S01'}, with the value inserted unescaped.
				String param = "{'schoolno':'"
						+ MainActivity.databaseHelper.getSchoolNo() + "'}";
				//getRunArea接口，用于下载电子围栏信息
				String url = MainActivity.databaseHelper.getSchoolAddress()
						+ "getRunArea";
				String data = HttpHelper
						.post(url, param);
				//下载json失败，检查网络
				if (StringUtils.isBlank(data) || data.equals("error")) {
					return data;
				}
				//将网络返回的json数据读成map
				Map json = (Map) JSON.parse(data);
				// A missing or non-string "r" throws, which the catch turns into an empty result.
				result = (String) json.get("r");
				//发送过来数据
				if (result.equals("1")) {
					JSONArray fencing = (JSONArray) json.get("m");
					//在向局部表中存入新数据前，要先清空原表数据DELETE FROM fencing
					//将目标表中的旧数据用新数据覆盖
					//先删除所有的数据，再重新取
					MainActivity.databaseHelper.deleteAllFencing();
					//是否成功存入数据？用于校验数据入库问题
					boolean resultSave=false;
					// resultSave holds only the last insert's outcome, and an empty array leaves
					// it false, so "" is returned.
					for (int i = 0; i < fencing.size(); i++) {
						JSONObject fObject = fencing.getJSONObject(i);
						// id and runtype are turned into text with + "" (null becomes "null").
						// startdt and enddt must be JSON integers, or the cast fails and the
						// branch returns "".
						resultSave = MainActivity.databaseHelper.insertFencing(fObject.get("id") + "",
								(String) fObject.get("name"),
								(String) fObject.get("center"),
								(String) fObject.get("radius"),
								(String) fObject.get("points"),
								(String) fObject.get("eventno"),
								String.valueOf((Integer) fObject.get("startdt")),
								String.valueOf((Integer) fObject.get("enddt")),
								fObject.get("runtype")+""
								);
					}
					if (resultSave) {
						return "1";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		case 1:
			try {
				String result = "";
				String schoolNo = MainActivity.databaseHelper.getSchoolNo();
				String studentNo = MainActivity.databaseHelper.getStudentNo();
				//获得uid
				String uid= MainActivity.databaseHelper.getUid();
				String param = "{'schoolno':'" + schoolNo + "','uid':'"+uid+"','studentno':'" + studentNo+ "'}";
				//downloadSysParam接口，用于下载系统参数
				String url = MainActivity.databaseHelper.getSchoolAddress()
						+ "downloadSysParam";
				String data = HttpHelper.post(
						url, param);
				if (StringUtils.isBlank(data) || data.equals("error")) {
					return data;
				}
				Map json = (Map) JSON.parse(data);
				result = (String) json.get("r");
				if (result.equals("1")) {
					JSONArray datas = (JSONArray) json.get("m");
					for (int i = 0; i < datas.size(); i++) {
						JSONObject obj = datas.getJSONObject(i);
						String infoName = obj.getString("infoname");
						String infoValue = obj.getString("infovalue");
						// Upsert keyed on infoname: a stored value of "" from getSystemInfo is
						// treated as absent.
						if (!MainActivity.databaseHelper.getSystemInfo(infoName)
								.equals("")) {
							//更新数据
							MainActivity.databaseHelper.updateSystemInfo(infoName, infoValue);
						} else {
							//插入数据
							MainActivity.databaseHelper.insertSystemInfo(infoName,
									infoValue);
						}
					}
					return result;
				}
			} catch (Exception e) {
			}
			return "";
		case 2:
			try {
				String result = "1";
				//获取参数，进行拆包
				String loginInfo = MainActivity.databaseHelper.getLoginInfo();
				//获取学号
				String studentNo = loginInfo.split(",")[0];
				//获取uid
				String uid = loginInfo.split(",")[1];
				//获取学校编号
				String schoolno = loginInfo.split(",")[2];
				//组合json参数
				String param = "{'studentno':'" + studentNo + "','uid':'"+uid+"','schoolno':'"+schoolno + "'}"; 
				//downloadRunParam接口，用于下载跑步参数
				String url = MainActivity.databaseHelper.getSchoolAddress()
						+ "Api/webserver/downloadRunParam";
				String data = HttpHelper
						.post(url, param);
				//判断网络
				if (StringUtils.isBlank(data) || data.equals("error")) {
					return data;
				}
				Map json = (Map) JSON.parse(data);
				//解析json数据：用m存取数据
				result = (String) json.get("r");
				if (result.equals("1")) {
					JSONArray datas = (JSONArray) json.get("m");
					boolean resultSave=false;
					//将旧配速表删除！
					MainActivity.databaseHelper.deletePlanTable();
					for (int i = 0; i < datas.size(); i++) {
						JSONObject obj = datas.getJSONObject(i);
						//向sql插入一条跑步规则记录
						resultSave = MainActivity.databaseHelper.insertPlan(
								(String) obj.get("malespeed"),
								(String) obj.get("maxtimesperday"),
								(String) obj.get("femalespeed"),
								(String) obj.get("malemiles"),
								(String) obj.get("femalemiles"),
								(String) obj.get("eventno"),
								(String) obj.get("atttype"),
								(String) obj.get("eventname"),
								(String) obj.get("rulestartdt"),
								(String) obj.get("ruleenddt"),
								(String) obj.get("starttms"),
								(String) obj.get("endtms"),
								(String) obj.get("weekrg"),
								(String) obj.get("areaid"),
								(String) obj.get("ruleid"));
					}
					if (resultSave) {
						return "1";
					}
				}
			} catch (Exception e) {
			}
			return "";
		default:
			try {
				String result = "1";
				String param = "{'schoolno':'"
						+ MainActivity.databaseHelper.getSchoolNo() + "'}";
				//getRunPath接口，用于下载经过点
				String url = MainActivity.databaseHelper.getSchoolAddress()
						+ "getRunPath";
				String data = HttpHelper
						.post(url, param);
				if (StringUtils.isBlank(data) || data.equals("error")) {
					return data;
				}
				Map json = (Map) JSON.parse(data);
				result = (String) json.get("r");
				if (result.equals("1")) {
					JSONArray practice = (JSONArray) json.get("m");
					//在向局部表中存入新数据前，要先清空原表数据！
					//将目标表中的旧数据用新数据覆盖
					//先删除所有的数据，再重新取
					MainActivity.databaseHelper.deleteAllPassPoint();
					boolean resultSave=false;
					for (int i = 0; i < practice.size(); i++) {
						JSONObject obj = practice.getJSONObject(i);
						// pathtype and pointarray become text through + "", while a missing
						// eventno throws on toString and ends the branch with "".
						resultSave = MainActivity.databaseHelper.insertPassPoint(obj.get("pathtype") + "",
								(String) obj.get("areaid"),
								obj.get("pointarray") + "",
								obj.get("eventno").toString());
					}
					if (resultSave) {
						return "1";
					}
				}
			} catch (Exception e) {
			}
			return "";
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
		//取出进度值后抛出空指针异常
		progresses[0].intValue();
		throw new NullPointerException();
	}
	
	@Override
	protected void onPostExecute(String result) {
		switch (mode) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		}
	}
	
	@Override
    protected void onCancelled() {
        // Cancellation only logs and takes no action for any mode.
        System.out.println("cancle");
        switch (mode) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		}
    }

}
