package bridavex.swiftconnection;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class FakeRootActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards a copy of the launching intent, with its extras and flags, to
        // BridaVexActivity, then finishes.
        Intent intent = (Intent) getIntent().clone();
        intent.setClass(this, BridaVexActivity.class);
        startActivity(intent);
        finish();
    }
}
