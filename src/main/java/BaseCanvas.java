/*
 * Holds screen metrics, two bold system fonts, a random source and the sound clips as static
 * fields that the other classes read directly. The constructor switches to full screen, picks a
 * layout from the reported display height, and sets line height, margins and offsets for it.
 * loadSounds creates every clip while GameCanvas.uiPak is held open, then clears that reference,
 * and stopSounds stops whichever clips exist.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {
	/**
	 * Set by the constructor: 0 for a 208-pixel display, 2 for 204, 1 for 220, 4 for anything
	 * taller than 220. Any other height leaves the previous value, which is 0 before any canvas is
	 * built.
	 */
	public static byte layoutType;
	public static int screenWidth;
	public static int screenHeight;
	public static int offsetTop;
	public static int offsetLeft;
	public static int offsetBottom;
	public static int lineHeight;
	public static int offsetY;
	public static int clipMode;
	public static int offsetX=0;
	public static final Font smallFont;
	public static final Font largeFont;
	public static SoundClip bgMusic;
	public static SoundClip leapSound;
	public static Random rng;
	public static SoundClip chopSound;
	public static SoundClip raiseSound;
	public static SoundClip sweepSound;
	static{
		screenWidth = 240;
		screenHeight = 320;
		offsetTop = 0;
		offsetLeft = 0;
		offsetBottom = 0;
		lineHeight = 0;
		offsetY = 0;
		// Starts with all bits set, and only layout 2 replaces it.
		clipMode=0xFFFFFFFF;
		offsetX=0;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		largeFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		rng = new Random();
	}
	
	public BaseCanvas(){
		new Command("确定", Command.OK, 0);
		new Command("返回", Command.BACK, 0);
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Only screenHeight is raised to 208 here. The layout tests below call getHeight() again,
		// so the raw height still decides the layout.
		if(screenHeight<208)
			screenHeight = 208;
		
		if(getHeight()==208)
			layoutType=0;
		if(getHeight()==204)
			layoutType=2;
		if (getHeight() == 220)
			layoutType = 1;
		if(getHeight()>220)
			layoutType=4;
		// Example: a 220-pixel display selects case 1, which gives screenHeight 224, line height
		// 23, top and left margins of 4, a bottom margin of 12 and offsetX -4. A 210-pixel display
		// matches no test, keeps layout 0 and gets case 0 values.
		switch (layoutType) {
		case 0:
			screenHeight = 208;
			lineHeight=15;
			break;
		case 1:
			screenHeight = 224;
			offsetTop=4;
			offsetLeft=4;
			offsetBottom=12;
			lineHeight=23;
			offsetX=-4;
			break;
		case 2:
			screenHeight = 208;
			offsetTop=4;
			offsetY=4;
			offsetLeft=3;
			offsetBottom=20;
			lineHeight=13;
			clipMode=0xFFF8F8F8;
			break;
		case 4:
			screenHeight = 320;
			offsetTop=4;
			offsetLeft=4;
			offsetBottom=12;
			lineHeight=15;
			break;
		}
	}
	
	public void paint(Graphics g) {
	}
	public static void loadSounds(){
		if(GameCanvas.uiPak==null)
		GameCanvas.uiPak=new PakFile("/au.pak",true);
		chopSound=new SoundClip("/chop.wav","audio/x-wav");
		raiseSound=new SoundClip("/raise.wav","audio/x-wav");
		sweepSound=new SoundClip("/sweep.wav","audio/x-wav");
		leapSound=new SoundClip("/leapchop.wav","audio/x-wav");
		bgMusic=new SoundClip("/bg.mid","audio/midi");

		// The pack reference is dropped and garbage collection is requested after the clips are
		// built, even when the pack was already open before this call.
		if(GameCanvas.uiPak!=null){
			GameCanvas.uiPak=null;
		System.gc();
		}
	}
	/**
	 * Each clip is null-checked, so this can run before loadSounds or after a failed load.
	 */
	public static void stopSounds(){
		if(chopSound!=null)
			chopSound.stop();
		if(raiseSound!=null)
			raiseSound.stop();
		if(sweepSound!=null)
			sweepSound.stop();
		if(leapSound!=null)
			leapSound.stop();
		if(bgMusic!=null)
			bgMusic.stop();
	}
}
