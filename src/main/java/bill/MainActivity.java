/*
 * Screen that shows whether the product SKU_SPENDE is owned and starts its purchase when the
 * button is pressed. The status text is rebuilt from InAppBilling.isPurchased at start and after
 * each purchase result. When a purchase fails, the listener's message is appended below the
 * status.
 */
package bill;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;

import px.achter.doodle.R;

/**
 * The donation screen: shows whether a donation was made and offers to make one.
 */
public class MainActivity extends Activity {
	static final String SKU_SPENDE = "spende";
	private TextView spendestatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill);
		spendestatus = (TextView) findViewById(R.id.spendestatus);
		Button spenden = (Button) findViewById(R.id.spenden);
		zeigeStatus();
		spenden.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InAppBilling.purchase(SKU_SPENDE, new InAppBilling.PurchaseListener() {
					@Override
					public void onPurchaseFinished(String productId, boolean purchased, String message) {
						// The status is refreshed before appending because zeigeStatus replaces
						// the whole text; in the other order the message would be erased.
						zeigeStatus();
						if (!purchased) {
							spendestatus.append("\n" + message);
						}
					}
				});
			}
		});
	}

	private void zeigeStatus() {
		if (InAppBilling.isPurchased(SKU_SPENDE)) {
			spendestatus.setText("Danke für deine Spende!");
		} else {
			spendestatus.setText("Keine Spende getätigt");
		}
	}
}
