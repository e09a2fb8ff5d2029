package android.support.v7.app;

/** Stand-in: the shrunk name of AppCompatActivity, which the other screens extend. */
public class c extends AppCompatActivity {
}
