/*
 * Gson model of a speech-recognition response: the top level carries code, message, sid and a Data
 * block, whose Result holds word segments (Ws), each with candidate words (Cw). Result.getText
 * flattens those segments into a Text that keeps sn and rg and stores pgs as dwa.
 */
package im.zego.realtimetranslation.tsdk.ifly;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

@Keep
public class SttResponseModel {

	/**
	 * Stays -1 when the key is absent, because Gson keeps field initializers of classes that have
	 * a no-arg constructor.
	 */
	@SerializedName("code")
	public int code = -1;
	@SerializedName("message")
	public String message;
	@SerializedName("sid")
	public String sid;

	@SerializedName("data")
	public Data data;


	@Keep
	public static class Data{
		/**
		 * Like code, stays -1 when "status" is missing from the JSON.
		 */
		@SerializedName("status")
		public int status = -1;

		@SerializedName("result")
		public Result result;
	}

	@Keep
	public static class Result{

		@SerializedName("bg")
		public int bg;

		@SerializedName("ed")
		public int ed;

		@SerializedName("ws")
		public Ws[] ws;

		@SerializedName("sn")
		public int sn;

		@SerializedName("rg")
		public int[] rg;

		@SerializedName("pgs")
		public String pgs;

		/**
		 * Mapped from "sub_end" and stays true when that key is missing.
		 */
		@SerializedName("sub_end")
		public boolean isFinal = true;

		/**
		 * Needs ws to be non-null and every Ws to hold at least one Cw, or it throws. For example,
		 * ws [[{w:"he"}],[{w:"llo"}]] gives text "hello". deleted is left false.
		 */
		public Text getText(){
			Text text = new Text();
			StringBuilder sb = new StringBuilder();
			// Join the first candidate word of each segment
			for (Ws w : ws) {
				sb.append(w.cw[0].w);
			}
			text.sn = sn;
			text.text = sb.toString();
			text.rg = rg;
			text.dwa = pgs;
			return text;
		}
	}

	@Keep
	public static class Ws {
		@SerializedName("cw")
		public Cw[] cw;

		@SerializedName("bg")
		public int bg;
	}

	@Keep
	public static class Cw {
		@SerializedName("sc")
		public int sc;
		@SerializedName("w")
		public String w;
	}

	@Keep
	public static class Text {

		@SerializedName("sn")
		public int sn;

		@SerializedName("text")
		public String text;

		@SerializedName("dwa")
		public String dwa;

		@SerializedName("rg")
		public int[] rg;

		@SerializedName("deleted")
		public boolean deleted;

		@Override
		public String toString() {
			return "Text{" +
					"sn=" + sn +
					", text='" + text + '\'' +
					", dwa='" + dwa + '\'' +
					", rg=" + Arrays.toString(rg) +
					", deleted=" + deleted +
					'}';
		}
	}
}
