package com.example.ekai.pilot.include;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.drarovo.pilot.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MD5 {

	/**
	 * 翻譯: 把 points 換成中文名稱
	 * @param points
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String mp_repalce(String points) throws UnsupportedEncodingException {
		Declare declare = new Declare();
		// Resource strings come from the static application context, so this works only after
		// Declare.onCreate has run.
		String mp = points.replace("points", declare.getmContext().getResources().getString(R.string.points));
		mp = mp.replace("minutes", declare.getmContext().getResources().getString(R.string.minutes));
		return mp;
	}
	/**
	 * 移除 points 與 minutes 字樣
	 * @param points
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String mp_remove(String points) throws UnsupportedEncodingException {

		String mp = points.replace("points", "");
		mp = mp.replace("minutes", "");
		return mp;
	}
	/**
	 * 日期補位
	 *
	 * @param s
	 * @return
	 */
	public static String NumberFormat(int s) {
		if (s < 10) {
			return "0" + s;
		} else {
			return s + "";
		}
	}

	/**
	 * 去除空白與控制字符
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// \s* also matches empty strings; the replace result is the same, with every
			// whitespace character removed.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * 切割字數
	 * @param mbStr
	 * @param count
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String subStr(String mbStr, int count) throws UnsupportedEncodingException {
		String str = replaceBlank(mbStr);
		if ( str == null ) {
			return "";
		}
		// Truncates by UTF-8 byte length, not characters: with count 5 and "你好世界", the first 5
		// characters come to 12 bytes, so the loop shrinks to "你" (3 bytes) and appends "...".
		int end = str.length() < count ? str.length() : count ;
		String a = str.substring(0,end);
		int byteValuelen = a.getBytes("UTF-8").length;
		end = count;
		while (byteValuelen > count) {
			end -= 1;
			a = str.substring(0, end > str.length() ? str.length() : end) ;
			byteValuelen = a.getBytes("UTF-8").length;
		}
		// The ellipsis is added only when something was cut, so the result can be three characters
		// over count.
		if ( !a.equals(str) ) {
			a = a + "..." ;
		}
		return a;
	}

	/**
	 * 透过 ImageUrl 下载图片并且写入 File Folder
	 *
	 * @param imgSrc
	 * @param cache
	 * @return file
	 * @throws Exception
	 */
	public File getImageFile(String imgSrc,File cache) throws Exception {
		// The cache name is the MD5 of the whole URL plus the extension of its last path segment,
		// so the same URL always maps to the same file; a segment without a dot adds none.
		String name = imgSrc.substring(imgSrc.lastIndexOf("/") + 1);
		String fileName = getMD5(imgSrc) + (name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");
		final File file = new File(cache, fileName);
		// An existing file is returned as is, with no freshness check.
		if (file.exists()) {// If we have a cached file, use it
			Log.v("調用緩存圖片", file.toString());
			return file;
		} else {
			Log.v("下載網絡圖片", imgSrc);
			URL url = new URL(imgSrc);
			// If it does not exist, retrieve the image from the web
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			int code = conn.getResponseCode();
			if (code == 200) {
				Log.v("下載網絡圖片", imgSrc);
				InputStream is = conn.getInputStream();

				FileOutputStream out = new FileOutputStream(file);
				byte[] b = new byte[1024];
				int len = 0;
				try {
					while ((len = is.read(b)) != -1) {
						out.write(b, 0, len);
					}
				} catch (IOException e) {
					// A part-written file would be taken for the cached image by every later call.
					file.delete();
					throw e;
				} finally {
					is.close();
					out.close();
					conn.disconnect();
				}
				return file;
			}else{
				Log.v("下載網絡圖片請求失敗", "" + code);
				// Any status other than 200 returns null and writes no file.
				return null;
			}
		}
	}

	/**
	 * 取得文件名的MD5，確保儲存的文件名安全性
	 * @return
	 */
	public static String getMD5(String val){
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(val.getBytes());
			return getHashString(md5);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 取得 image bitmap 用於 imageBtn
	 * @param path
	 * @return
	 */
	public Bitmap getBitmap(File path) {
		Bitmap bitmap = null;
		if (path!=null){
			try {
				FileInputStream fis = new FileInputStream(path);
				// Opened and closed only so that a missing file throws FileNotFoundException
				// before decoding.
				fis.close();

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path.getAbsolutePath(), opts);
				Log.v("照片寬高",opts.outWidth+" "+opts.outHeight);
				// Samples so the decoded image has at most about 200*200 pixels, then rounds its
				// corners with a 10 px radius.
				int size = computeSampleSize(opts, -1, 200*200);
				opts.inSampleSize = size;
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), opts);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(bitmap==null){
			return bitmap;
		}else {
			Bitmap roundedCornerBitmap = getRoundCornerBitmap(bitmap, 10f);
			return roundedCornerBitmap;
		}
	}

	/**
	 * 取得 image bitmap 用於 imageBtn
	 * @param path
	 * @return
	 */
	public Bitmap getBitmapNoCorner(File path) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(path);
			fis.close();

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path.getAbsolutePath(), opts);
			Log.v("照片寬高",opts.outWidth+" "+opts.outHeight);
			// Allows up to about 1024*1024 pixels and keeps square corners; unlike getBitmap, a
			// null path is not checked.
			int size = computeSampleSize(opts, -1, 1024*1024);
			opts.inSampleSize = size;
			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), opts);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;


	}

	/**
	 * 圖片圓角處理
	 * @param bitmap
	 * @param pixels 弧度
	 * @return
	 */
	public static Bitmap getRoundCornerBitmap(Bitmap bitmap, float pixels) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, width, height);
		RectF rectF = new RectF(rect);
		paint.setColor(0xff424242);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		// SRC_IN keeps photo pixels only where the rounded rectangle was drawn, so the corners
		// outside it stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 转16进位文字(MD5)
	 *
	 * @param digest
	 * @return
	 */
	private static String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			// High nibble then low nibble, masked, so each byte gives exactly two lowercase hex
			// digits, including a leading zero.
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}


	/**
	 * 创建根缓存目录对象
	 */
	public static void makeRootDirectory(String filePath) {
		try {

			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (Exception e) {
		}
	}

	/** 取图片缩放比例
	 * @param options  inJustDecodeBounds的设置为True获得图片大小
	 * @param minSideLength 最小边长（-1 为不限）
	 * @param maxNumOfPixels 预设的尺寸（像素）
	 * @return
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		// Values up to 8 round up to a power of two: 3 becomes 4 and 5 becomes 8.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}//当inSampleSize小于8时，inSampleSize以2的次方 逐级升级
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;//当inSampleSize大于8时，每增加8一个级别，当inSampleSize=9，结果=16
		}
		return roundedSize;
	}

	/**
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		//压缩倍数
		double w = options.outWidth;
		double h = options.outHeight;
		// Smallest factor that brings the pixel count within the limit: a 4000x3000 image with a
		// 200*200 limit gives ceil(sqrt(300)) = 18.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));//向上取整

		// With no minimum side the upper bound is 128, so the lower bound wins whenever it exceeds
		// 128.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));//向下取整：9=9.99; 10=10.999

		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
}
