/*
 * MIDlet that shows the splash screen when constructed. On exit it saves the role and the sound
 * setting and releases the player, then tells the platform it has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {
   public static SplashCanvas splash;
   public static Display display;
   public static iApp instance;
   

   public iApp() {
      instance = this;
      splash = new SplashCanvas();
      display = Display.getDisplay(this);
      display.setCurrent(splash);
   }

   protected void startApp() {
   }

   protected void pauseApp() {
   }

   /**
    * exit passes false, so the saving it has already done is not repeated here.
    */
   protected void destroyApp(boolean unconditional) {
      if(unconditional) {
         splash.gameView.saveRole();
         GameCanvas.saveSoundSetting();
         GameCanvas.releasePlayer();
      }
   }

   public static void exit() {
      splash.gameView.saveRole();
      GameCanvas.saveSoundSetting();
      GameCanvas.releasePlayer();
      instance.destroyApp(false);
      instance.notifyDestroyed();
      instance = null;
   }
}
