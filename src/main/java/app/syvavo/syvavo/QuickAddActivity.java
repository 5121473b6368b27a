package app.syvavo.syvavo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Forwards to the app's syvavo://quick-add deep link with a due date of today, then finishes.
 */
public final class QuickAddActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("syvavo://quick-add?due=today"));
        // Limits resolution to this app so no other handler of the scheme receives it.
        intent.setPackage("app.syvavo.syvavo");
        // CLEAR_TOP brings an existing instance forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Finishes at once so this activity stays out of the back stack.
        finish();
    }
}
