/*
 * Static helpers for several jobs: decoding images with power-of-two downsampling, converting dp
 * values to pixels, finding a device IP address, splitting bracketed strings into lists, and
 * formatting byte sizes. It also uses Java serialisation to turn maps of field lists into bytes
 * and back, in two levels. First each list becomes a byte array written as a sequence of objects.
 * Then the map of group name to byte array is itself serialised. convertObjectToByteArray and
 * convertByteArrayToHashMap are the matching pair for that round trip. The rest holds view height
 * animations and a text builder with an icon.
 */
package com.solvidor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneralUtil {

	/**
	 * Reads the image twice. The first pass reads only the bounds, and the second decodes with a
	 * power-of-two sample size. reqSize must be positive because it divides the dimensions. An
	 * IOException returns null.
	 */
	public static Bitmap decodeFile(String path, int reqSize) {
		Bitmap b = null;
		try {
			// Decode image size
			int REQUIRED_SIZE = reqSize;

			int scale = 1;

			File f = new File(path);

			// Decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			o.inSampleSize = Math.max(o.outWidth / REQUIRED_SIZE,
					o.outHeight / REQUIRED_SIZE);
			// Check if resize is required
			while (true) {
				// Halves the size while both halves stay at or above the target. Example:
				// 1600x1200 with a target of 300 becomes 800x600 and then 400x300, so scale is 4.
				// A further half would give 200, which is below 300, so the loop stops.
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			b = BitmapFactory.decodeStream(in, null, o2);
			in.close();

		} catch (IOException e) {
		}
		return b;
	}

	/**
	 * Multiplies by the screen density and truncates. Example: 10 at density 1.5 gives 15, and 3
	 * at 1.5 gives 4.
	 */
	public static int integerToDpi(Context context, int value) {
		float scale = context.getResources().getDisplayMetrics().density;
		int pixel = (int) (value * scale);
		return pixel;
	}

	/**
	 * Returns the host address of the first interface address that is not link-local, in
	 * enumeration order. It may be IPv4 or IPv6. It returns an empty string if no interface has
	 * such an address.
	 */
	public static String getIpAddress() throws SocketException {
		for (Enumeration<NetworkInterface> en = NetworkInterface
				.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface intf = en.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
					.hasMoreElements();) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLinkLocalAddress()) {
					return inetAddress.getHostAddress().toString();
				}
			}
		}
		return "";
	}

	/**
	 * Removes every "[", "]" and double quote, then splits on commas. Example: ["a","b"] becomes
	 * [a, b]. Spaces after the commas are kept. An empty input gives a list holding one empty
	 * string. The list from Arrays.asList is fixed-size, so adding or removing throws.
	 */
	public static List<String> convertStringToList(String dateString) {
		String dateStr = dateString;
		if (dateStr.contains("]")) {
			dateStr = dateStr.replace("]", "");
		}
		if (dateStr.contains("[")) {
			dateStr = dateStr.replace("[", "");
		}

		if (dateStr.contains("\"")) {
			dateStr = dateStr.replace("\"", "");
		}
		List<String> dateList = Arrays.asList(dateStr.split(","));
		return dateList;
	}

	/**
	 * Values under 1024 give "0KB". Otherwise exp is the floor of log base 1024 and picks the unit
	 * letter. Example: 1536 gives exp 1 and "1.5 KB", and 5000000 gives exp 2 and "4.8 MB". The
	 * decimal separator follows the default locale.
	 */
	public static String byteConversion(long bytes) {
		int unit = 1024;
		if (bytes < unit)
			return "0KB";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("KMGTPE").charAt(exp - 1) + "";
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	/**
	 * Serialises each group's list on its own, then serialises the map of name to bytes. An empty
	 * input map returns null instead of bytes.
	 */
	public static byte[] convertObjectToByteArray(HashMap<String, ArrayList<Field>> initalExtraFielsMap) throws IOException{
		byte[] byteArrayToStore = null;
		HashMap<String, Object> initialExtraFieldsByteArrayMap = new HashMap<String, Object>();
		for (Map.Entry<String, ArrayList<Field>> entry : initalExtraFielsMap.entrySet()) {
			String extraFieldsGroupName = entry.getKey();
			byte[] fieldsArrayListByteArray = GeneralUtil.convertArrayListToByteArray(entry.getValue());
			initialExtraFieldsByteArrayMap.put(extraFieldsGroupName, fieldsArrayListByteArray);
		}
		if (initialExtraFieldsByteArrayMap.size() > 0) {	
			byteArrayToStore = GeneralUtil.convertHashMapToByteArray(initialExtraFieldsByteArrayMap);
		}
		return byteArrayToStore;
	}
	
	/**
	 * Reads objects one after another until the array is used up. This matches the flat sequence
	 * that convertArrayListToByteArray writes.
	 */
	public static ArrayList<?> convertByteArrayToArrayList(byte[] resultArrayListByteArray) throws StreamCorruptedException, IOException, ClassNotFoundException{
		ByteArrayInputStream bis = new ByteArrayInputStream(resultArrayListByteArray);
		ObjectInputStream is = new ObjectInputStream(bis);
		ArrayList<Object> fieldsArrayList = new ArrayList<Object>();
		while (bis.available() > 0) {
			Object mField = is.readObject();
			fieldsArrayList.add(mField);
	}
		return fieldsArrayList;
	}

	public static byte[] convertHashMapToByteArray(HashMap<String, Object> initalExtraFieldsByteArrayMap) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(initalExtraFieldsByteArrayMap);
		bos.close();
		return bos.toByteArray();
	}
	
	public static HashMap<String, byte[]> convertHashMapFromByteArray(byte[] extraFieldsGroupsByteArray)throws StreamCorruptedException, IOException, ClassNotFoundException{
		ByteArrayInputStream bis = new ByteArrayInputStream(extraFieldsGroupsByteArray);
		ObjectInputStream is = new ObjectInputStream(bis);
		@SuppressWarnings("unchecked")
		HashMap<String, byte[]> result = (HashMap<String, byte[]>) is.readObject();
		return result;
	}
	
	public static HashMap<String, Object> convertHashMapObjectFromByteArray(byte[] extraFieldsGroupsByteArray)throws StreamCorruptedException, IOException, ClassNotFoundException{
		ByteArrayInputStream bis = new ByteArrayInputStream(extraFieldsGroupsByteArray);
		ObjectInputStream is = new ObjectInputStream(bis);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> result = (HashMap<String, Object>) is.readObject();
		return result;
	}

	/**
	 * Writes each element as its own object, not the list as a whole, so the reader has to read
	 * until the bytes run out. Every element must be Serializable.
	 */
	public static byte[] convertArrayListToByteArray(ArrayList<?> fieldsArrayList) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = null;
		os = new ObjectOutputStream(bos);
		for (Object mField : fieldsArrayList) {
			os.writeObject(mField);
		}
		bos.close();
		return bos.toByteArray();
	} 
	
	/**
	 * Reverses convertObjectToByteArray. Groups whose bytes are null are left out. On a stream or
	 * class error the trace is printed and the groups rebuilt so far are returned, which may be an
	 * empty map.
	 */
	public static HashMap<String, ArrayList<Field>> convertByteArrayToHashMap(byte[] byteArray){
		HashMap<String, ArrayList<Field>> result = new HashMap<String, ArrayList<Field>>();
		try{
			HashMap<String, byte[]> bytearrayHashmap = GeneralUtil.convertHashMapFromByteArray(byteArray);	
			if (bytearrayHashmap!=null) {
				for (Map.Entry<String, byte[]> entry : bytearrayHashmap.entrySet()) {
					String extraFieldsGroupName = entry.getKey();
					ArrayList<Field> field=new ArrayList<Field>();
					if (entry.getValue()!=null) {
						field=(ArrayList<Field>)GeneralUtil.convertByteArrayToArrayList(entry.getValue());
						result.put(extraFieldsGroupName, field);
					}
					
				}
			}
		}catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Measures the view to get its target height and starts it visible at height 0. The animation
	 * then grows the height in proportion to the elapsed fraction, for example 50 px of 200 at
	 * 0.25. At the end the height becomes WRAP_CONTENT, so later changes to the content resize the
	 * view.
	 */
	public static void expand(final View v) {

		v.measure(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targtetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targtetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion speed of 1dp/ms
		a.setDuration((int) (targtetHeight / v.getContext().getResources()
				.getDisplayMetrics().density));
		a.setDuration(500);
		v.startAnimation(a);
	}

	/**
	 * Starts from the current measured height, so the view must already have been laid out. Each
	 * frame shrinks the height in proportion, for example to 100 px of 200 at 0.5. On the last
	 * frame the view is set to GONE instead of being given height 0.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				{
					if (interpolatedTime == 1) {
						v.setVisibility(View.GONE);
					} else {
						v.getLayoutParams().height = initialHeight
								- (int) (initialHeight * interpolatedTime);
						v.requestLayout();
					}
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration((int) (initialHeight / v.getContext().getResources()
				.getDisplayMetrics().density));
		a.setDuration(500);
		v.startAnimation(a);
	}
	
	/**
	 * @param message Text to display
	 * @param iconSize	Minimum icon height in pixels. Make sure the icon and parent View 
	 * 					is set with enough height to display
	 * @param icon		{@link Drawable} icon
	 * @return	Spannable string with icon in it
	 */
	public static SpannableStringBuilder getSpannedText(String message,float iconSize,Drawable icon){
		// The icon span covers only the middle of three spaces, which leaves a gap on each side of
		// the icon. The icon keeps its own width but takes the larger of its own height and
		// iconSize, so an icon 24 px high with iconSize 32 is drawn 32 px high. With a null icon
		// the result is the three spaces followed by the message.
		SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
		if (icon!=null) {
			int iconMaxHeight=icon.getIntrinsicHeight()<iconSize?(int)iconSize:icon.getIntrinsicHeight();
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), iconMaxHeight);
			ssb.setSpan(new ImageSpan(icon), 1, 2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		ssb.append(message);
		return ssb;
	}

}
