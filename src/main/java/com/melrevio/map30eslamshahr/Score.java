/*
 * Opens a score screen: it binds the title, message, score and list views, applies typefaces from
 * DataService, and shows a fixed toast message. backClick closes it.
 */
package com.melrevio.map30eslamshahr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Score extends AppCompatActivity {

    TextView msgT, scoreT;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        init();
        // A fixed message is shown as a long toast each time the screen opens.
        Toast.makeText(Score.this, "\u0627\u064a\u0646 \u0642\u0633\u0645\u062a \u062f\u0631 \u0646\u0633\u062e\u0647 \u062f\u0645\u0648 \u0641\u0639\u0627\u0644 \u0646\u064a\u0633\u062a", Toast.LENGTH_LONG).show();
    }

    public void backClick(View v) {
        finish();
    }

    /**
     * Must run after setContentView, because it looks up views in activity_score. The title and
     * message use Titr and the score uses Yekan.
     */
    private void init()
    {
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        msgT=(TextView)findViewById(R.id.msgT);
        scoreT=(TextView)findViewById(R.id.scoreT);
        list=(ListView)findViewById(R.id.list);
        msgT.setTypeface(DataService.Titr);
        scoreT.setTypeface(DataService.Yekan);
    }


}
