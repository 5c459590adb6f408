package in.solnezo.students.drakschool;

import android.app.Activity;

/**
 * Stand-in for the app's screen, the activity that the timer notification opens. React Native's
 * screen host is not rebuilt here.
 */
public class MainActivity extends Activity {
}
