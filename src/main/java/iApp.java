import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {
   public static SplashCanvas li;
   public static Display display;
   public static iApp instance;
   

   public iApp() {
      instance = this;
      li = new SplashCanvas();
      display = Display.getDisplay(this);
      display.setCurrent(li);
   }

   protected void startApp() {
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      if(unconditional) {
         li.gameView.saveRole();
         GameCanvas.saveSoundSetting();
         GameCanvas.releasePlayer();
      }
   }

   public static void exit() {
      li.gameView.saveRole();
      GameCanvas.saveSoundSetting();
      GameCanvas.releasePlayer();
      instance.destroyApp(false);
      instance.notifyDestroyed();
      instance = null;
   }
}
