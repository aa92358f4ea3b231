// Stand-in for Google Analytics' e-commerce product: keeps its values for a hit builder.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

	public final Map<String, String> values = new HashMap<>();

	public Product setId(String id) {
		values.put("id", id);
		return this;
	}

	public Product setPrice(double price) {
		values.put("price", String.valueOf(price));
		return this;
	}

	public Product setQuantity(int quantity) {
		values.put("quantity", String.valueOf(quantity));
		return this;
	}
}
