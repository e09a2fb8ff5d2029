package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity, as far as this app calls it: a framework
 * Activity whose shrunk d().a().a(true) (getDelegate().getSupportActionBar()
 * .setDisplayHomeAsUpEnabled(true)) shows the framework action bar's Up arrow.
 */
public class AppCompatActivity extends Activity {

    public Delegate d() {
        return new Delegate();
    }

    /** The delegate and its action bar in one: a() gives the bar, a(boolean) sets its Up arrow. */
    public class Delegate {

        public Delegate a() {
            return this;
        }

        public void a(boolean showHomeAsUp) {
            getActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }
}
