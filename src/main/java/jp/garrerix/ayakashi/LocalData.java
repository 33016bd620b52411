/*
 * Holds the running state of a script interpreter and converts it to and from a line-based text
 * save format. That state covers the script position and its call stack, sound and voice names,
 * message text, face, frame and camera settings, seven image slots and a map of string flags.
 * saveBeta writes the script fields together with data it asks the Avg context's message, canvas
 * and movie objects for at save time. loadBeta reads the same section-tagged lines back, leaving
 * the message window text, layer order and layer parameters as raw strings in fields for other
 * code to apply. clone gives a copy whose images, script, flags and layer collections are
 * independent of the original.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Avg context cast in the constructor supplies the message, canvas and movie objects that
 * saveBeta and loadBeta read from or write to.
 */
class LocalData extends TData
implements Cloneable {
	/**
	 * Set once from the constructor's context, so the Context passed in must be an Avg or
	 * construction fails with ClassCastException.
	 */
	private Avg avg;
	
	private String id;
	
	Script script;
	Flags flags;
	/**
	 * Seven slots; each slot's index is also its default priority.
	 */
	Image[] image;
	
	/**
	 * Filled by loadBeta with every line of the [message] section, each followed by a newline.
	 */
	String messageWindow;
	
	/**
	 * Filled only by loadBeta; saveBeta reads layer order and layer data from avg.tCanvasDelta
	 * instead of from these two fields.
	 */
	List<String> layerOrder = new ArrayList<>();
	Map<String,String> layerMap = new HashMap<>();
	
	LocalData(Context context, String id) {
		avg = (Avg) context;
		this.id = id;
		
		// Image(i) gives slot i the priority i, so slots start ordered 0 to 6.
		image = new Image[7];
		for (int i = 0; i < 7; i++) {
			image[i] = new Image(i);
		}
		script = new Script();
		flags  = new Flags();
	}
	
	/**
	 * Resets the existing image, script and flag objects in place instead of replacing them;
	 * messageWindow, layerOrder and layerMap are left as they are.
	 */
	void initialize() {
		// initializing explicitly here
		for (int i = 0; i < 7; i++) {
			image[i].initialize(i);
		}
		script.initialize();
		flags .initialize();
	}
	
	@SuppressWarnings("CloneDoesntCallSuperClone")
	@Override
	public LocalData clone() {
		// The clone copies the images, script, flags and layer lists, so neither copy sees the
		// other's later changes.
		LocalData data;
		try {
			// super.clone copies fields shallowly, so avg, id and messageWindow are shared; the
			// mutable parts are replaced with copies below.
			data = (LocalData) super.clone();
			data.image = new Image[7];
			for (int i = 0; i < 7; i++) {
				data.image[i] = image[i].clone();
			}
			data.script = script.clone();
			data.flags = flags.clone();
			data.layerOrder = new ArrayList<>(layerOrder);
			data.layerMap = new HashMap<>(layerMap);
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		return data;
	}
	
	/**
	 * Produces the save text in this order: one [script] section, one [message] section, an
	 * [order] section per layer list, a [layer] section per layer key, and one [flag] line. Each
	 * script entry is "Key:value"; a null String field comes out as "null" through %s, which
	 * loadBeta turns back into null.
	 */
	byte[] saveBeta() {
		Pair<String,String> data = avg.tMessageBeta.getSaveData();
		// Stores the message object's current text in the script before writing, so the Message
		// entry and script.message agree after a save.
		script.message = data.second;
		
		String text="";
		
		// script save
		text += "[script]\n";
		text += String.format("%s:%s\n", "Status", script.status.getSaveString());
		for (int i = 0; i < script.stack.length; i++) {
			text += String.format("%s:%s\n", "Stack", script.stack[i].getSaveString());
		}
		// Locale.US keeps numbers in ASCII digits so Integer.parseInt in loadBeta can read them
		// back on any device locale.
		text += String.format(Locale.US, "%s:%d\n", "StackPointer", script.stackPointer);
		text += String.format("%s:%s\n", "SaveTitle", script.savetitle);
		// Newlines in the message become a backslash followed by n, which keeps the value on one
		// line; "a\nb" is written as the four characters a, \, n, b, and loadBeta reverses this.
		text += String.format("%s:%s\n", "Message", (script.message != null) ? script.message.replaceAll("\n", "\\\\n") : null);
		text += String.format(Locale.US, "%s:%d\n", "MessageMode", script.messageMode);
		text += String.format("%s:%s\n", "BGM", script.bgm);
		text += String.format(Locale.US,"%s:%d\n", "BGMCount", script.bgmcount);
		text += String.format("%s:%s\n", "SE", script.se);
		text += String.format("%s:%s\n", "SE1", script.se1);
		text += String.format("%s:%s\n", "SE2", script.se2);
		text += String.format("%s:%s\n", "SE3", script.se3);
		text += String.format("%s:%s\n", "SE4", script.se4);
		text += String.format("%s:%s\n", "SE5", script.se5);
		text += String.format(Locale.US,"%s:%d\n", "SECount", script.secount);
		text += String.format(Locale.US,"%s:%d\n", "SECount1", script.secount1);
		text += String.format(Locale.US,"%s:%d\n", "SECount2", script.secount2);
		text += String.format(Locale.US,"%s:%d\n", "SECount3", script.secount3);
		text += String.format(Locale.US,"%s:%d\n", "SECount4", script.secount4);
		text += String.format(Locale.US,"%s:%d\n", "SECount5", script.secount5);
		text += String.format("%s:%s\n", "Voice", script.voice);
		text += String.format("%s:%s\n", "Voice2", script.voice2);
		// Booleans are written as 1 or 0; loadBeta treats any nonzero number as true.
		text += String.format(Locale.US, "%s:%d\n", "AutoSave", ((script.autoSave)? 1: 0));
		text += String.format(Locale.US, "%s:%d\n", "FontSize", script.fontSize);
		text += String.format(Locale.US, "%s:%d\n", "FontSizeDefault", script.fontSizeDefault);
		text += String.format("%s:%s\n", "FaceFileName", script.faceFileName);
		text += String.format(Locale.US, "%s:%d\n", "FaceX", script.faceX);
		text += String.format(Locale.US, "%s:%d\n", "FaceY", script.faceY);
		text += String.format(Locale.US, "%s:%d\n", "FrameImage", script.frameImage);
		text += String.format(Locale.US, "%s:%d\n", "Negative", ((script.negative)? 1: 0));
		text += String.format(Locale.US, "%s:%d\n", "CameraX", script.cameraX);
		text += String.format(Locale.US, "%s:%d\n", "CameraY", script.cameraY);
		// %f writes six decimals, so a scale of 1.0 becomes "1.000000", which Float.parseFloat
		// reads back as 1.0.
		text += String.format(Locale.US, "%s:%f\n", "CameraScale", script.cameraScale);
		text += String.format(Locale.US, "%s:%d\n", "CameraSV", script.cameraSV);
		text += String.format(Locale.US, "%s:%d\n", "CameraSH", script.cameraSH);
		text += String.format(Locale.US, "%s:%d\n", "CameraSVI", script.cameraSVI);
		text += String.format(Locale.US, "%s:%d\n", "CameraSHI", script.cameraSHI);
		text += String.format(Locale.US, "%s:%d\n", "CameraSTime", script.cameraSTime);
		text += String.format(Locale.US, "%s:%d\n", "CameraQV", script.cameraQV);
		text += String.format(Locale.US, "%s:%d\n", "CameraQH", script.cameraQH);
		text += String.format(Locale.US, "%s:%d\n", "CameraQI", script.cameraQI);
		text += String.format(Locale.US, "%s:%d\n", "CameraQTime", script.cameraQTime);
		// The Movie entry is written only when the context has a movie object, and loadBeta
		// applies it only under the same condition.
		if (avg.tmovie2 != null)
			text += String.format("%s:%s\n", "Movie", avg.tmovie2.getSaveString());
		
		text += "[message]\n";
		// Written raw; on load, every following line up to the next line starting with '[' is
		// gathered into messageWindow.
		text += data.first;
		
		// Each inner list becomes its own section line, for example keys a and b give "Keys:a,b,"
		// with a trailing comma.
		for (List<String> aKeys : avg.tCanvasDelta.layerOrder) {
			text += "[order]\nKeys:";
			for (String aKey : aKeys) {
				text += aKey + ",";
			}
			text += "\n";
		}
		
		for (String aKey : avg.tCanvasDelta.layerMap.keySet()) {
			text += "[layer]\n";
			text += aKey + ":" + avg.tCanvasDelta.layerMap.get(aKey).getParam() + "\n";
		}
		
		text += "[flag]\n";
		// All flags go on one line as tab-separated name:value pairs; loadBeta splits each pair at
		// its first colon, so names must not contain ':' and neither names nor values may contain
		// a tab.
		for (String flag : flags.local.keySet()) {
			text += flag + ":" + flags.local.get(flag) + "\t";
		}
		text += "\n";
		
		// Encoded with the platform default charset, the same one new String(data) uses in
		// loadBeta.
		return text.getBytes();
	}
	
	/**
	 * Works as a small state machine: a line starting with '[' selects the section through
	 * stateMap, and every other line is handled by the current section. Layer data, flags and the
	 * message window are cleared first, while script and image fields are only overwritten for
	 * keys found in the text.
	 */
	void loadBeta(byte[] data) {
		// Boxed tags are compared with equals, so matching depends on value and not on identity.
		Integer tagId      = 0;
		Integer tagScript  = 1;
		Integer tagMessage = 2;
		Integer tagImage   = 3;
		Integer tagOrder   = 4;
		Integer tagLayer   = 5;
		Integer tagFlag    = 6;
		Map<String,Integer> stateMap = new HashMap<>();
		stateMap.put("[id]"     , tagId);
		stateMap.put("[script]" , tagScript);
		stateMap.put("[message]", tagMessage);
		stateMap.put("[image]"  , tagImage);
		stateMap.put("[order]"  , tagOrder);
		stateMap.put("[layer]"  , tagLayer);
		stateMap.put("[flag]"   , tagFlag);
		
		// split drops trailing empty strings, so the newline that ends the text adds no empty last
		// line.
		String[] lines = new String(data).split("\n");
		// preparing
		Integer state = -1;
		int imageIndex = -1;
		int stackIndex = 0;
		messageWindow = "";
		layerOrder.clear();
		layerMap.clear();
		flags.local.clear();
		// loading
		for (String line : lines) {
			// Every line needs at least one character for charAt(0); a tag line must match a
			// stateMap key exactly, since stateMap.get returns null for any other text.
			if (line.charAt(0) == '[') {
				state = stateMap.get(line);
				// Each [image] header moves to the next slot, so the first image section fills
				// slot 0.
				if (state.equals(tagImage))
					imageIndex++;
				continue;
			}
			if (state.equals(tagId)) {
				continue;
			} else if (state.equals(tagScript)) {
				// Split at the first colon only, so a value may itself contain ':'. A key with no
				// value becomes null, and the literal text "null" also becomes null, matching how
				// saveBeta writes null fields.
				String[] parts = line.split(":", 2);
				if (parts.length == 1) {
					parts = new String[]{parts[0], null};
				} else if (parts[1].equals("null")) {
					parts[1] = null;
				}
				// Keys with no branch are ignored; FontSizeDefault, written by saveBeta, has none,
				// so fontSizeDefault keeps its current value.
				if ("Status".equals(parts[0])) {
					script.status.setSaveString(parts[1]);
				} else if ("Stack".equals(parts[0])) {
					// Stack entries fill the slots in file order; any beyond the stack length are
					// dropped.
					if (stackIndex < script.stack.length)
						script.stack[stackIndex++].setSaveString(parts[1]);
				} else if ("StackPointer".equals(parts[0])) {
					script.stackPointer = Integer.parseInt(parts[1]);
				} else if ("SaveTitle".equals(parts[0])) {
					script.savetitle = parts[1];
				} else if ("Message".equals(parts[0])) {
					// Turns each backslash-n pair back into a real newline, undoing the escaping
					// in saveBeta.
					script.message = (parts[1] != null) ? parts[1].replaceAll("\\\\n", "\n") : null;
				} else if ("MessageMode".equals(parts[0])) {
					script.messageMode = Integer.parseInt(parts[1]);
				} else if ("BGM".equals(parts[0])) {
					script.bgm = parts[1];
				} else if ("BGMCount".equals(parts[0])) {
					script.bgmcount = Integer.parseInt(parts[1]);
				} else if ("SE".equals(parts[0])) {
					script.se = parts[1];
				} else if ("SE1".equals(parts[0])) {
					script.se1 = parts[1];
				} else if ("SE2".equals(parts[0])) {
					script.se2 = parts[1];
				} else if ("SE3".equals(parts[0])) {
					script.se3 = parts[1];
				} else if ("SE4".equals(parts[0])) {
					script.se4 = parts[1];
				} else if ("SE5".equals(parts[0])) {
					script.se5 = parts[1];
				} else if ("SECount".equals(parts[0])) {
					script.secount = Integer.parseInt(parts[1]);
				} else if ("SECount1".equals(parts[0])) {
					script.secount1 = Integer.parseInt(parts[1]);
				} else if ("SECount2".equals(parts[0])) {
					script.secount2 = Integer.parseInt(parts[1]);
				} else if ("SECount3".equals(parts[0])) {
					script.secount3 = Integer.parseInt(parts[1]);
				} else if ("SECount4".equals(parts[0])) {
					script.secount4 = Integer.parseInt(parts[1]);
				} else if ("SECount5".equals(parts[0])) {
					script.secount5 = Integer.parseInt(parts[1]);
				} else if ("Voice".equals(parts[0])) {
					script.voice = parts[1];
				} else if ("Voice2".equals(parts[0])) {
					script.voice2 = parts[1];
				} else if ("AutoSave".equals(parts[0])) {
					script.autoSave = (Integer.parseInt(parts[1]) != 0);
				} else if ("FontSize".equals(parts[0])) {
					script.fontSize = Integer.parseInt(parts[1]);
				} else if ("FaceFileName".equals(parts[0])) {
					script.faceFileName = parts[1];
				} else if ("FaceX".equals(parts[0])) {
					script.faceX = Integer.parseInt(parts[1]);
				} else if ("FaceY".equals(parts[0])) {
					script.faceY = Integer.parseInt(parts[1]);
				} else if ("FrameImage".equals(parts[0])) {
					script.frameImage = Integer.parseInt(parts[1]);
				} else if ("Negative".equals(parts[0])) {
					script.negative = (Integer.parseInt(parts[1]) != 0);
				} else if ("CameraX".equals(parts[0])) {
					script.cameraX = Integer.parseInt(parts[1]);
				} else if ("CameraY".equals(parts[0])) {
					script.cameraY = Integer.parseInt(parts[1]);
				} else if ("CameraScale".equals(parts[0])) {
					script.cameraScale = Float.parseFloat(parts[1]);
				} else if ("CameraSV".equals(parts[0])) {
					script.cameraSV = Integer.parseInt(parts[1]);
				} else if ("CameraSH".equals(parts[0])) {
					script.cameraSH = Integer.parseInt(parts[1]);
				} else if ("CameraSVI".equals(parts[0])) {
					script.cameraSVI = Integer.parseInt(parts[1]);
				} else if ("CameraSHI".equals(parts[0])) {
					script.cameraSHI = Integer.parseInt(parts[1]);
				} else if ("CameraSTime".equals(parts[0])) {
					script.cameraSTime = Integer.parseInt(parts[1]);
				} else if ("CameraQV".equals(parts[0])) {
					script.cameraQV = Integer.parseInt(parts[1]);
				} else if ("CameraQH".equals(parts[0])) {
					script.cameraQH = Integer.parseInt(parts[1]);
				} else if ("CameraQI".equals(parts[0])) {
					script.cameraQI = Integer.parseInt(parts[1]);
				} else if ("CameraQTime".equals(parts[0])) {
					script.cameraQTime = Integer.parseInt(parts[1]);
				} else if ("Movie".equals(parts[0])) {
					if (avg.tmovie2 != null)
						avg.tmovie2.setSaveString(parts[1]);
				}
			} else if (state.equals(tagMessage)) {
				// Adds back the newline that the split removed, keeping the section's line
				// structure.
				messageWindow += line + "\n";
			} else if (state.equals(tagImage)) {
				// Image sections beyond the seventh are read but ignored.
				if (imageIndex < image.length) {
					// Split without a limit, unlike the script section: only the text between the
					// first and second colon becomes the value, and each line needs a colon for
					// parts[1] to exist.
					String[] parts = line.split(":");
					if (parts[1].equals("null")) {
						parts[1] = null;
					}
					if ("FileName".equals(parts[0])) {
						image[imageIndex].filename = parts[1];
					} else if ("Color".equals(parts[0])) {
						image[imageIndex].color = Integer.parseInt(parts[1]);
					} else if ("Visible".equals(parts[0])) {
						image[imageIndex].visible = (Integer.parseInt(parts[1]) != 0);
					} else if ("Center".equals(parts[0])) {
						image[imageIndex].center = (Integer.parseInt(parts[1]) != 0);
					} else if ("X".equals(parts[0])) {
						image[imageIndex].x = Integer.parseInt(parts[1]);
					} else if ("Y".equals(parts[0])) {
						image[imageIndex].y = Integer.parseInt(parts[1]);
					} else if ("Priority".equals(parts[0])) {
						image[imageIndex].priority = Integer.parseInt(parts[1]);
					} else if ("Alpha".equals(parts[0])) {
						image[imageIndex].alpha = Integer.parseInt(parts[1]);
					} else if ("Scale".equals(parts[0])) {
						image[imageIndex].scale = Float.parseFloat(parts[1]);
					} else if ("XCenter".equals(parts[0])) {
						image[imageIndex].xcenter = Integer.parseInt(parts[1]);
					} else if ("YCenter".equals(parts[0])) {
						image[imageIndex].ycenter = Integer.parseInt(parts[1]);
					}
				}
			} else if (state.equals(tagOrder)) {
				// The line is kept exactly as written, "Keys:" prefix and trailing comma included.
				layerOrder.add(line);
			} else if (state.equals(tagLayer)) {
				// Split at the first colon, so layer parameters may contain ':'; a line with no
				// colon is skipped.
				String[] parts = line.split(":", 2);
				if (parts.length == 2) {
					layerMap.put(parts[0], parts[1]);
				}
			} else if (state.equals(tagFlag)) {
				// This local array shadows the flags field, which is why the map below is reached
				// through this.flags.
				String[] flags = line.split("\t"); int pos;
				for (String flag : flags) {
					// pos > 0 needs a non-empty name: "f3:10" gives name "f3" and value "10",
					// while ":x" and empty pieces are skipped.
					if (flag.length() > 0 && (pos = flag.indexOf(':')) > 0) {
						String flagName = flag.substring(0, pos);
						String flagValue = flag.substring(pos + 1);
						this.flags.local.put(flagName, flagValue);
					}
				}
			}
		}
	}
	
	/**
	 * Its fields are private, but the enclosing LocalData reads and writes them directly when
	 * saving and loading.
	 */
	class Script implements Cloneable {
		private ScriptStatus status = new ScriptStatus();
		/**
		 * Eight slots, so at most eight nested entries can be held at once.
		 */
		private ScriptStatus[] stack = new ScriptStatus[8];
		private int stackPointer;
		private String savetitle;
		private String message;
		private int messageMode;
		private String bgm;
		private int bgmcount;
		private String se;
		private String se1;
		private String se2;
		private String se3;
		private String se4;
		private String se5;
		private int secount;
		private int secount1;
		private int secount2;
		private int secount3;
		private int secount4;
		private int secount5;
		private String voice;
		private String voice2;
		private boolean autoSave;
		private int fontSize;
		private int fontSizeDefault;
		private String faceFileName;
		private int faceX;
		private int faceY;
		private int frameImage;
		private boolean negative;
		private int cameraX;
		private int cameraY;
		private float cameraScale;
		private int cameraSV;
		private int cameraSH;
		private int cameraSVI;
		private int cameraSHI;
		private int cameraSTime;
		private int cameraQV;
		private int cameraQH;
		private int cameraQI;
		private int cameraQTime;
		
		/**
		 * The slots are filled before initialize runs, because initialize writes into each slot's
		 * fields.
		 */
		Script() {
			for (int i = 0; i < stack.length; i++) {
				stack[i] = new ScriptStatus();
			}
			initialize();
		}
		
		/**
		 * Message mode, BGM, sound effect and voice fields are left unchanged. fontSize is taken
		 * from fontSizeDefault, which stays 0 until setFontSizeDefault is called, and the shake
		 * and quake times start at -1.
		 */
		void initialize() {
			LogUtil.log("---- Script#initialize ----");
			
			status.name = null;
			status.counter = 0;
			
			savetitle = null;
			message = null;
			autoSave = true;
			stackPointer = 0;
			fontSize = fontSizeDefault;
			faceFileName = "clear";
			faceX = 0;
			faceY = 0;
			frameImage = 0;
			for (ScriptStatus aStack : stack) {
				aStack.name = null;
				aStack.counter = 0;
			}
			negative = false;
			
			cameraX = 0;
			cameraY = 0;
			cameraScale = 1.0f;
			cameraSV = 0;
			cameraSH = 0;
			cameraSVI = 0;
			cameraSHI = 0;
			cameraSTime = -1;
			cameraQV = 0;
			cameraQH = 0;
			cameraQI = 0;
			cameraQTime = -1;
		}
		
		@SuppressWarnings("CloneDoesntCallSuperClone")
		@Override
		public Script clone() {
			Script data;
			try {
				data = (Script) super.clone();
				// The status and each stack slot are copied too, as they are changed in place.
				data.status = status.clone();
				data.stack = new ScriptStatus[stack.length];
				for (int i = 0; i < stack.length; i++) {
					data.stack[i] = stack[i].clone();
				}
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
			return data;
		}
		
		ScriptStatus getStatus() {
			return status;
		}
		
		/**
		 * Stores the passed object itself in the slot, replacing the slot's previous object, and
		 * then advances the pointer; a ninth push without a pop goes past the eight slots and
		 * throws.
		 */
		void pushStack(ScriptStatus data) {
			LogUtil.log("---- Script#pushStack ----");
			LogUtil.log("stackPointer:" + stackPointer);
			LogUtil.log("data:" + data.name);
			LogUtil.log("data:" + data.counter);
			stack[stackPointer++] = data;
		}
		
		/**
		 * The pointer is moved down before reading, so the most recently pushed entry is returned;
		 * with the pointer at 0 the log line already indexes -1 and throws.
		 */
		ScriptStatus popStack() {
			LogUtil.log("---- Script#popStack ----");
			LogUtil.log("stackPointer:" + (stackPointer - 1));
			LogUtil.log("data:" + stack[stackPointer - 1].name);
			LogUtil.log("data:" + stack[stackPointer - 1].counter);
			return stack[--stackPointer];
		}
		
		ScriptStatus[] getStack() {
			return stack;
		}
		
		int getStackPointer() {
			return stackPointer;
		}
		
		void setSaveTitle(String saveTitle) {
			savetitle = saveTitle;
		}
		
		String getSaveTitle() {
			return savetitle;
		}
		
		void setMessage(String message) {
			this.message = message;
		}
		
		String getMessage() {
			return message;
		}
		
		void setMessageMode(int messageMode) {
			this.messageMode = messageMode;
		}
		
		int getMessageMode() {
			return messageMode;
		}
		
		void setBGM(String bgm, int count) {
			this.bgm = bgm;
			bgmcount = count;
		}
		
		String getBGM() {
			return bgm;
		}
		
		int getBGMCount() {
			return bgmcount;
		}
		
		void setSE(String se, int count) {
			this.se = se;
			secount = count;
		}

		/**
		 * Channels 0 to 5 each have their own name and count; any other channel number changes
		 * nothing.
		 */
		void setSE(int channel, String se, int count) {
			switch (channel) {
				case 0:
					this.se = se;
					secount = count;
					break;
				case 1:
					se1 = se;
					secount1 = count;
					break;
				case 2:
					se2 = se;
					secount2 = count;
					break;
				case 3:
					se3 = se;
					secount3 = count;
					break;
				case 4:
					se4 = se;
					secount4 = count;
					break;
				case 5:
					se5 = se;
					secount5 = count;
					break;
			}
		}
		
		String getSE() {
			return se;
		}

		/**
		 * Channels outside 0 to 5 fall through to default and return channel 0.
		 */
		String getSE(int channel) {
			switch (channel) {
				case 0:
				default:
					return se;
				case 1:
					return se1;
				case 2:
					return se2;
				case 3:
					return se3;
				case 4:
					return se4;
				case 5:
					return se5;
			}
		}
		
		int getSECount() {
			return secount;
		}

		/**
		 * Same channel mapping as getSE(int): unknown channels read channel 0's count.
		 */
		int getSECount(int channel) {
			switch (channel) {
				case 0:
				default:
					return secount;
				case 1:
					return secount1;
				case 2:
					return secount2;
				case 3:
					return secount3;
				case 4:
					return secount4;
				case 5:
					return secount5;
			}
		}
		
		void setVoice(String voice) {
			this.voice = voice;
		}
		
		String getVoice() {
			return voice;
		}
		
		void setVoice2(String voice2) {
			this.voice2 = voice2;
		}
		
		String getVoice2() {
			return voice2;
		}
		
		void setAutoSave(boolean flag) {
			autoSave = flag;
		}
		
		boolean getAutoSave() {
			return autoSave;
		}
		
		void setFontSize(int size) {
			fontSize = size;
		}
		
		int getFontSize() {
			return fontSize;
		}
		
		void setFontSizeDefault(int size) {
			fontSizeDefault = size;
		}
		
		void setFaceFileName(String data) {
			faceFileName = data;
		}
		
		String getFaceFileName() {
			return faceFileName;
		}
		
		void setFaceX(int data) {
			faceX = data;
		}
		
		int getFaceX() {
			return faceX;
		}
		
		void setFaceY(int data) {
			faceY = data;
		}
		
		int getFaceY() {
			return faceY;
		}
		
		void setFrameImage(int data) {
			frameImage = data;
		}

		int getFrameImageInt() {
			return frameImage;
		}

		/**
		 * Frame 0 gives the base names; any other value n adds a prefix and suffix, so 2 gives
		 * "img/meswin2" and "img/meswinname2".
		 */
		String[] getFrameImage() {
			if (frameImage == 0) {
				return new String[]{
					"meswin",
					"meswinname",
				};
			} else {
				return new String[]{
					"img/meswin" + frameImage,
					"img/meswinname" + frameImage,
				};
			}
		}
		
		int getFrameType() {
			return frameImage;
		}
		
		void setNegative(boolean flag) {
			negative = flag;
		}
		
		boolean getNegative() {
			return negative;
		}
		
		void setCameraX(int data) {
			cameraX = data;
		}
		
		void setCameraY(int data) {
			cameraY = data;
		}
		
		void setCameraScale(float data) {
			cameraScale = data;
		}
		
		void setCameraShake(int sv, int sh, int svi, int shi, int time) {
			cameraSV = sv;
			cameraSH = sh;
			cameraSVI = svi;
			cameraSHI = shi;
			cameraSTime = time;
		}
		
		void setCameraSTime(int data) {
			cameraSTime = data;
		}
		
		int getCameraX() {
			return cameraX;
		}
		
		int getCameraY() {
			return cameraY;
		}
		
		float getCameraScale() {
			return cameraScale;
		}
		
		int getCameraSV() {
			return cameraSV;
		}
		
		int getCameraSH() {
			return cameraSH;
		}
		
		int getCameraSVI() {
			return cameraSVI;
		}
		
		int getCameraSHI() {
			return cameraSHI;
		}
		
		int getCameraSTime() {
			return cameraSTime;
		}
		
		void setCameraQuake(int v, int h, int i, int time) {
			cameraQV = v;
			cameraQH = h;
			cameraQI = i;
			cameraQTime = time;
		}
		
		void setCameraQTime(int data) {
			cameraQTime = data;
		}
		
		int getCameraQV() {
			return cameraQV;
		}
		
		int getCameraQH() {
			return cameraQH;
		}
		
		int getCameraQI() {
			return cameraQI;
		}
		
		int getCameraQTime() {
			return cameraQTime;
		}
	}
	
	/**
	 * Flags are kept as strings; the integer overloads use the key "f" followed by the id.
	 */
	class Flags implements Cloneable {
		private Map<String,String> local = new HashMap<>();
		
		void initialize() {
			local.clear();
		}
		
		@SuppressWarnings("CloneDoesntCallSuperClone")
		@Override
		public Flags clone() {
			Flags data;
			try {
				data = (Flags) super.clone();
				data.local = new HashMap<>(local);
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
			return data;
		}
		
		/**
		 * For id 3 this reads key "f3"; a missing key gives 0, and a value that is not a number
		 * throws NumberFormatException.
		 */
		int getLocalFlag(int id) {
			String flag = getLocalFlag("f" + id);
			if (flag != null) {
				return Integer.parseInt(flag);
			} else {
				return 0;
			}
		}
		
		void setLocalFlag(int id, int flag) {
			setLocalFlag("f" + id, String.valueOf(flag));
		}
		
		/**
		 * A key that is present but mapped to null also gives null, the same as a missing key.
		 */
		String getLocalFlag(String key) {
			if (local.containsKey(key)) {
				return local.get(key);
			} else {
				return null;
			}
		}
		
		/**
		 * Missing keys read as 0; a stored value that is not a number throws
		 * NumberFormatException.
		 */
		int getLocalFlagInt(String key) {
			if (local.containsKey(key)) {
				return Integer.parseInt(local.get(key));
			} else {
				return 0;
			}
		}
		
		void setLocalFlag(String key, String data) {
			local.put(key, data);
		}
		
		/**
		 * Returns a separate array in HashMap order, so later changes to the map do not alter it.
		 */
		String[] getLocalKeys() {
			return local.keySet().toArray(new String[0]);
		}
		
		int getLocalFlagCount() {
			return local.size();
		}
		
		void deleteFlag(String key) {
			local.remove(key);
		}
	}
	
	class Image implements Cloneable {
		private String filename;
		private int color;
		private boolean visible;
		private boolean center;
		private int x, y;
		private int priority;
		private int alpha;
		private float scale;
		private int xcenter, ycenter;
		
		
		Image(int i) {
			initialize(i);
		}
		
		/**
		 * Resets position, visibility and scale and gives priority the slot index; alpha, xcenter
		 * and ycenter keep their current values.
		 */
		void initialize(int i) {
			filename = null;
			color = 0;
			visible = false;
			center = false;
			x = y = 0;
			priority = i;
			scale = 1.0f;
		}
		
		@SuppressWarnings("CloneDoesntCallSuperClone")
		@Override
		public Image clone() {
			Image data;
			try {
				// Every field is a primitive or a String, so the shallow copy from super.clone is
				// already independent of the original.
				data = (Image) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
			return data;
		}
		
		void setFileName(String filename) {
			this.filename = filename;
		}
		
		String getFileName() {
			return filename;
		}
		
		void setColor(int color) {
			this.color = color;
		}
		
		int getColor() {
			return color;
		}
		
		void setVisible(boolean flag) {
			visible = flag;
		}
		
		boolean getVisible() {
			return visible;
		}
		
		void setCenter(boolean flag) {
			center = flag;
		}
		
		boolean getCenter() {
			return center;
		}
		
		void setXY(int x, int y) {
			this.x = x;
			this.y = y;
		}
		
		void setX(int x) {
			this.x = x;
		}
		
		void setY(int y) {
			this.y = y;
		}
		
		void addXY(int x, int y) {
			this.x += x;
			this.y += y;
		}
		
		void addX(int x) {
			this.x += x;
		}
		
		void addY(int y) {
			this.y += y;
		}
		
		int getX() {
			return x;
		}
		
		int getY() {
			return y;
		}
		
		void setPriority(int priority) {
			this.priority = priority;
		}
		
		int getPriority() {
			return priority;
		}
		
		/**
		 * Clamps to the range 0 to 255, so 300 becomes 255 and -5 becomes 0; loadBeta assigns the
		 * field directly and so skips this clamp.
		 */
		void setAlpha(int alpha) {
			if (alpha < 0) {
				this.alpha = 0;
			} else if (alpha > 255) {
				this.alpha = 255;
			} else {
				this.alpha = alpha;
			}
		}
		
		int getAlpha() {
			return alpha;
		}
		
		void setScale(float scale) {
			this.scale = scale;
		}
		
		float getScale() {
			return scale;
		}
		
		void setXcenter(int xcenter) {
			this.xcenter = xcenter;
		}
		
		void setYcenter(int ycenter) {
			this.ycenter = ycenter;
		}
		
		int getXcenter() {
			return xcenter;
		}
		
		int getYcenter() {
			return ycenter;
		}
	}
}
