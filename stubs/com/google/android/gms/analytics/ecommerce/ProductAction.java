// Stand-in for Google Analytics' e-commerce product action (click, purchase, ...): keeps its values for a hit builder.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

	public final Map<String, String> values = new HashMap<>();

	public ProductAction(String action) {
		values.put("action", action);
	}

	public ProductAction setProductActionList(String list) {
		values.put("list", list);
		return this;
	}

	public ProductAction setTransactionId(String transactionId) {
		values.put("transactionId", transactionId);
		return this;
	}

	public ProductAction setTransactionShipping(double shipping) {
		values.put("shipping", String.valueOf(shipping));
		return this;
	}

	public ProductAction setTransactionRevenue(double revenue) {
		values.put("revenue", String.valueOf(revenue));
		return this;
	}
}
