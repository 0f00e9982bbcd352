package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

///////////////////////////////////////////////////////////////////////////////
// Class SuperMIDlet /////////////////////////////////////////////////////////
public class SuperMIDlet extends MIDlet {
  ////////////////////////////////////////////////////////////////////////////
  // Static variables
  
  // The one and only instance of this class.
  public static SuperMIDlet instance;
  
  // The controler for all game-management.
  public static AppController controller;
  
  /**A true value means "jump to any level" cheat is enabled*/
  public static boolean jumpCheatEnabled = false;
  
  // Vars for testing - render some textual info lines over the screen
  public static boolean overlayVisible = false;
  public static Font overlayFont = null; 
  public static String infoLine1 = "";
  public static String infoLine2 = "";
  public static String infoLine3 = "";
  public static String infoLine4 = "";
  public static String infoLine5 = "";
  public static String infoLine6 = "";
  public static String infoLine7 = "";
  public static String infoLine8 = "";
  public static String infoLine9 = "";
  public static String infoLine10 = "";

  /** draw info lines over the complete screen */
  public static void drawInfoOverlay(Graphics g, int graphWidth, int graphHeight) {
    // Drop any translation left by earlier drawing so the overlay is placed in screen coordinates,
    // and open the clip to the whole screen.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, graphWidth, graphHeight);
    // The font is created on first use and reused for later frames.
    if (overlayFont == null) overlayFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(overlayFont);
    int TEXT_RIGHT = 0;
    // The box width is the widest of the ten lines. With all lines empty it is 0 and no box shows.
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine1)) TEXT_RIGHT = g.getFont().stringWidth(infoLine1);
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine2)) TEXT_RIGHT = g.getFont().stringWidth(infoLine2);
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine3)) TEXT_RIGHT = g.getFont().stringWidth(infoLine3);
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine4)) TEXT_RIGHT = g.getFont().stringWidth(infoLine4);
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine5)) TEXT_RIGHT = g.getFont().stringWidth(infoLine5);
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine6)) TEXT_RIGHT = g.getFont().stringWidth(infoLine6);
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine7)) TEXT_RIGHT = g.getFont().stringWidth(infoLine7);
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine8)) TEXT_RIGHT = g.getFont().stringWidth(infoLine8);
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine9)) TEXT_RIGHT = g.getFont().stringWidth(infoLine9);
    if (TEXT_RIGHT < g.getFont().stringWidth(infoLine10)) TEXT_RIGHT = g.getFont().stringWidth(infoLine10);
    final int TEXT_HEIGHT_LINE = g.getFont().getHeight();
    g.setColor(0x00000000);
    // A black box exactly ten line heights tall keeps the white text readable over any scene.
    g.fillRect(0, 0, TEXT_RIGHT, 10 * TEXT_HEIGHT_LINE);
    g.setColor(0x00ffffff);
    final int TEXT_LEFT = 0;
    int iLine = 0;
    g.drawString(infoLine1, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
    g.drawString(infoLine2, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
    g.drawString(infoLine3, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
    g.drawString(infoLine4, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
    g.drawString(infoLine5, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
    g.drawString(infoLine6, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
    g.drawString(infoLine7, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
    g.drawString(infoLine8, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
    g.drawString(infoLine9, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
    g.drawString(infoLine10, TEXT_LEFT, 0 + iLine++ * TEXT_HEIGHT_LINE, Graphics.TOP | Graphics.LEFT);
  }

  ////////////////////////////////////////////////////////////////////////////
  // MIDlet "public" interface
	
  /** 
   * Constructor 
   */
  public SuperMIDlet() {
    // Look if the "jump to level" cheat shall be enabled
    // The attribute comes from the application descriptor or manifest. When it is absent the value
    // is null and the cheat stays off.
    String jumpCheatAppProp = getAppProperty("JumpCheat");
    // Matching ignores case, so "TRUE" or "True" also enable the cheat; any other value disables
    // it.
    jumpCheatEnabled = (jumpCheatAppProp != null
                        && jumpCheatAppProp.toLowerCase().equals("true"));
    
	  // Keep this static var for fast access from static controller code
	  instance = this;
	  
    // Create the controller
    controller = new AppController();
	}
  
  /**
   * Start application.
   */
  public final void startApp() {
    // The platform calls startApp again on each resume after a pause, so controller.start runs on
    // every start or resume, not only once.
    controller.start();
  }
  
  /**
   * Method called if app will be paused.
   */
  public final void pauseApp()  {
  }

  /**
   * Method called if application will be destroyed.
   *@param unconditional Must app be destroyed in any case?
   */  
  public final void destroyApp(boolean unconditional) {
    // The unconditional flag is ignored, and stop runs in either case.
    controller.stop();
  }
}
