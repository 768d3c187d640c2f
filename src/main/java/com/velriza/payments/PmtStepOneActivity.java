package com.velriza.payments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.velriza.R;

/**
 * The donation start: an amount, a currency and whether it recurs monthly, then the card form.
 * Going on to the card form returns RESULT_OK, so the feed drops its donate card.
 */
public class PmtStepOneActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_pmt_step_one);
        final EditText amount = (EditText) findViewById(R.id.pmtAmount);
        final Spinner currency = (Spinner) findViewById(R.id.pmtCurrency);
        final CheckBox recurrent = (CheckBox) findViewById(R.id.pmtRecurrent);
        findViewById(R.id.buttonPmtNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (Double.parseDouble(amount.getText().toString()) <= 0)
                        return;
                } catch (NumberFormatException e) {
                    return;
                }
                Intent i = new Intent(PmtStepOneActivity.this, PmtWithBrainTreeActivity.class);
                i.putExtra("amount", amount.getText().toString());
                i.putExtra("currency", currency.getSelectedItem().toString());
                i.putExtra("type", recurrent.isChecked() ? "YES" : "NO");
                startActivity(i);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
