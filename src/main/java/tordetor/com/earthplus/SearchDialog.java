/*
 * Shows the search_dialog layout and routes both buttons to one click handler, which tells them
 * apart by view id and finishes the activity either way, so the caller gets its result only once a
 * button is pressed.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a search text. OK returns it as the "SEARCHTEXT" extra; Cancel returns nothing.
 */
public class SearchDialog extends Activity implements View.OnClickListener
{
    /**
     * Set in onCreate and read only when OK is pressed; the click listeners are also attached in
     * onCreate, so no click can reach onClick before this field is bound.
     */
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_dialog);
        searchText = findViewById(R.id.searchtext);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.ok)
        {
            Intent intent = new Intent();
            intent.putExtra("SEARCHTEXT", searchText.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
        else if (id == R.id.cancel)
        {
            // No result intent is set here, so the caller receives RESULT_CANCELED with null data
            // and any typed text is dropped.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
