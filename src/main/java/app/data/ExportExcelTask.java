/*
 * Exports the school's score data to an .xls file in the upload directory, as an AsyncTask.
 * onPreExecute shows a spinner that cannot be cancelled, doInBackground posts an "excel" request
 * to the export server and parses the text reply into rowDatas, and onPostExecute writes the
 * workbook. The caller must set activity (used for the dialog and the error toasts) and uploadTag
 * before execute. The reply string passes from the background step to the UI step: the two error
 * strings produce a toast, and anything else writes a header row and then, if rowDatas was filled,
 * the data rows.
 */
package app.data;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import jxl.Workbook;

import jxl.WorkbookSettings;

import jxl.format.Alignment;

import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;

import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public final class ExportExcelTask extends AsyncTask<String, Integer, String> {
	
	/** 创建对话框 */
	public ProgressDialog progressDialog;
	
	/** 上传标识 */
	public String uploadTag;
	
	/** 主运行窗口 */
	public Pedometer activity;

	public ExportExcelTask() {
		
	}
	
	@Override
	protected void onPreExecute() {
		// activity must already be set, since the dialog is built from it on the UI thread before
		// the background work starts.
		progressDialog = new ProgressDialog(activity);
		//圆形进度条样式
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		progressDialog.setMessage("正在导出请稍候...");
		//触摸外面不会取消
		progressDialog.setCancelable(false);
		//显示出来
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		// Default result, kept on a non-200 status or on an exception before the body is read, so
		// onPostExecute shows it as the error toast.
		String result = "网络通讯异常";
		// The endpoint comes from the hongqingting.exportUrl system property, with a built-in
		// fallback address when the property is absent.
		try {
			//联网获取成绩数据
			URL url = new URL(System.getProperty("hongqingting.exportUrl", "http://192.168.199.226:8080/DflyServer"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			// 以Post方式提交POST(只能大写)
			conn.setRequestMethod("POST");
			//读取超时设置
			conn.setReadTimeout(5000);
			//连接超时设置
			conn.setConnectTimeout(5000);
			//可以写数据
			conn.setDoOutput(true);
			//可以读取
			conn.setDoInput(true);
			//获取学校编号
			String schoolNo = MainActivity.databaseHelper.getSchoolNo();
			//设置进行连接
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");   
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.connect();
			OutputStream outStream = conn.getOutputStream();
			DataOutputStream dos = new DataOutputStream(outStream);  
			// getRequest turns this array into ['excel','S01','1'] for school number S01 and
			// upload tag 1, and the whole string is URL-encoded as the single form field name.
			String[] meParams = {"excel", schoolNo, uploadTag};
			String requestStr = getRequest(meParams);
			dos.writeBytes("name=" + URLEncoder.encode(requestStr, "UTF-8"));
			dos.flush();
			dos.close();
			//获得返回码：
			int code = conn.getResponseCode();
			if (code == 200) {
				//在本地进行解析
				InputStream is = conn.getInputStream();
				// The whole body is read in 1024-byte chunks into memory, then decoded with the
				// platform default charset by new String(byte[]).
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];  
				int outcode = 0;
				while ((outcode = is.read(b)) != -1) {
					baos.write(b, 0, outcode);
				}
				is.close();
				baos.close();
				result = new String(baos.toByteArray());
				// Rows are separated by "@" and cells by ";". For example "1001;90;85@1002;88;80"
				// gives two rows of three cells, and a reply without "@" becomes one row. On
				// "failed", rowDatas is left unassigned.
				if (!result.equals("failed")) {
					rowDatas = new ArrayList<ArrayList<String>>();
					if (result.contains("@")) {
						// String.split drops trailing empty strings, so a trailing "@" or ";" adds
						// no empty row or cell.
						String[] row = result.split("@");
						for (String s : row) {
							ArrayList<String> cellDatas = new ArrayList<String>();
							String[] cellData = s.split(";");
							for (String cell : cellData) {
								cellDatas.add(cell);
							}
							rowDatas.add(cellDatas);
						}
					} else {
						ArrayList<String> cellDatas = new ArrayList<String>();
						String[] cellData = result.split(";");
						for (String cell : cellData) {
							cellDatas.add(cell);
						}
						rowDatas.add(cellDatas);
					}
				}
			}
		} catch (Exception e) {
		}
		// Exceptions are swallowed. The result is then either the default error text or, if
		// reading had finished, the raw reply.
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
		//重新设置进度值
		progressDialog.setProgress(progresses[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		//结束对话框
		progressDialog.dismiss();
		// Only these two exact strings count as failures, and any other reply goes on to the file
		// write.
		if (result.equals("网络通讯异常") || result.equals("failed")) {
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		} else {
			//在上传目录创建带表头的Excel文件
			File directory = new File(StoragePaths.uploadDir);
			ensureDirectory(directory);
			String filename = directory.toString() + "/成绩表.xls";
			//初始化标题、表头与内容的字体和单元格格式
			try {
				// Fonts and formats are held in static fields and rebuilt on each export.
				titleFont = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
				titleFont.setColour(Colour.LIGHT_BLUE);
				titleFormat = new WritableCellFormat(titleFont);
				titleFormat.setAlignment(Alignment.CENTRE);
				titleFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
				titleFormat.setBackground(Colour.VERY_LIGHT_YELLOW);
				headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
				cellFormatTitle = new WritableCellFormat(headerFont);
				cellFormatTitle.setAlignment(Alignment.CENTRE);
				cellFormatTitle.setBorder(Border.ALL, BorderLineStyle.THIN);
				cellFormatTitle.setBackground(Colour.GRAY_25);
				contentFont = new WritableFont(WritableFont.ARIAL, 10);
				cellFormatContent = new WritableCellFormat(contentFont);
				cellFormatContent.setAlignment(Alignment.CENTRE);
				cellFormatContent.setBorder(Border.ALL, BorderLineStyle.THIN);
			} catch (WriteException e) {
				e.printStackTrace();
			}
			// First pass: creates or replaces the file with sheet "成绩表" holding only row 0. The
			// workbook is closed in finally before the second pass reopens the same path.
			WritableWorkbook workbook = null;
			try {
				File file = new File(filename);
				//如果文件不存在，进行创建
				if (!file.exists()) {
					file.createNewFile();
				}
				workbook = Workbook.createWorkbook(file);
				WritableSheet sheet = workbook.createSheet("成绩表", 0);
				sheet.addCell(new Label(0, 0, filename,
						titleFormat));
				int i = 0;
				for (i = 0; i < header.length; i++) {
					sheet.addCell(new Label(i, 0, header[i],
							cellFormatTitle));
				}
				//设置首行行高
				sheet.setRowView(0, 340);
				workbook.write();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (workbook != null) {
						workbook.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			//将服务端返回的数据写入Excel文件
			String path = StoragePaths.uploadDir + "/成绩表.xls";
			if (rowDatas != null && rowDatas.size() > 0) {
				FileInputStream inStream = null;
				WritableWorkbook wwb = null;
				try {
					WorkbookSettings set = new WorkbookSettings();
					set.setEncoding("UTF-8");
					inStream = new FileInputStream(new File(path));
					Workbook wb = Workbook.getWorkbook(inStream);
					wwb = Workbook.createWorkbook(new File(path), wb);
					WritableSheet sheet = wwb.getSheet(0);
					for (int i = 0; i < rowDatas.size(); i++) {
						ArrayList<String> rowData = rowDatas.get(i);
						for (int j = 0; j < rowData.size(); j++) {
							Label cell = new Label(j, i + 1, rowData.get(j),
									cellFormatContent);
							sheet.addCell(cell);
							// Column width follows cell length: "85" (2 chars) gives 10 and
							// "2018123456" (10 chars) gives 15. Each cell resets its column width,
							// so the cell in the last row decides the final width.
							if (rowData.get(j).length() <= 5) {
								sheet.setColumnView(j, rowData.get(j).length() + 8);
							} else {
								sheet.setColumnView(j, rowData.get(j).length() + 5);
							}
						}
						//设置数据行行高
						sheet.setRowView(i + 1, 350);
					}
					wwb.write();
                    // The success toast uses Pedometer.instance and is shown only after
                    // wwb.write() returns.
                    Toast.makeText(Pedometer.instance,
							"导出到手机存储中文件夹Record成功", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The writable copy is closed first, then the input stream it was read from.
					try {
						if (wwb != null) {
							wwb.close();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						if (inStream != null) {
							inStream.close();
						}
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
    protected void onCancelled() {
        System.out.println("cancle");
    }

	/** 服务端返回的成绩行数据 */
	public ArrayList<ArrayList<String>> rowDatas;
	
	/** 标题、表头与内容的字体和单元格格式 */
	public static WritableFont titleFont, headerFont, contentFont;
	/**
	 * These are static, so every instance shares the formats that onPostExecute builds.
	 */
	public static WritableCellFormat titleFormat, cellFormatTitle, cellFormatContent;
	
	/** 成绩表表头 */
	public static final String[] header = { "学号", "素质分数","技评分数","理论分数","平时分数","加分","总成绩" };
	
	/**
	 * 创建指定的路径
	 * 
	 * @param file
	 *            将要创建的路径
	 */
	public static void ensureDirectory(File file) {
		// Recurses up to the first existing ancestor, then calls mkdir on each level while
		// unwinding. For /a/b/c with only /a present, /a/b is made first, then /a/b/c. The mkdir
		// results are not checked.
		if (file.getParentFile().exists()) {
			file.mkdir();
		} else {
			ensureDirectory(file.getParentFile());
			file.mkdir();
		}
	}
	
	/**
	 * 获取请求
	 * 
	 * @param params
	 *            数组第一个参数是方法名，其余是对应的参数
	 *            
	 * @return 返回发送请求的字符串形式
	 */
	private String getRequest(String[] params) {
		// Wraps the values in ['...'] separated by ',' without escaping, so {"excel","S01","1"}
		// gives ['excel','S01','1']. An empty array yields just "['".
		StringBuilder buffer = new StringBuilder();
		buffer.append("['");
		for (int i = 0; i < params.length; i++) {
			if (i != params.length - 1) {
				buffer.append(params[i]);
				buffer.append("','");
			} else {
				buffer.append(params[i]);
				buffer.append("']");
			} 
		}
		return buffer.toString();
	}
}
