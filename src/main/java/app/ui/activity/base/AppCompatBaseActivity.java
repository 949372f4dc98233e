/*
 * Empty AppCompatActivity subclass; the flow and fragment base activities extend it.
 */
package app.ui.activity.base;

import androidx.appcompat.app.AppCompatActivity;

public class AppCompatBaseActivity extends AppCompatActivity {
}
