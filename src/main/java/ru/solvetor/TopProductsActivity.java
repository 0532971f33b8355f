/*
 * Shows the top-products list by passing its layout and the top_products.php endpoint to the base
 * list/grid activity.
 */
package ru.solvetor;

import android.os.Bundle;

public class TopProductsActivity extends AbstractListGridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate(R.layout.activity_top_products, "top_products.php");
    }
}
