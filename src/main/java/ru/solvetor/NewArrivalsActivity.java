/*
 * After the standard setup, it hands the top-products layout and the new_arrivals.php endpoint to
 * the parent's two-argument onCreate.
 */
package ru.solvetor;

import android.os.Bundle;

public class NewArrivalsActivity extends AbstractListGridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate(R.layout.activity_top_products, "new_arrivals.php");
    }
}
