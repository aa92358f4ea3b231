// Stand-in for Google Analytics' hit builders: each builder puts its values into the plain map that Tracker.send gets.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * Keys are plain names such as "type" and "category" in this stub, unlike the library's
	 * builders, which use Measurement Protocol names such as "&t" and "&ec".
	 */
	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<>();

		public EventBuilder() {
			hit.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			hit.put("value", String.valueOf(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(hit);
		}
	}

	public static class ScreenViewBuilder {
		private final Map<String, String> hit = new HashMap<>();
		private int products;

		public ScreenViewBuilder() {
			hit.put("type", "screenview");
		}

		/** The n-th product's values go in under "product<n>.". */
		public ScreenViewBuilder addProduct(Product product) {
			products++;
			for (Map.Entry<String, String> e : product.values.entrySet()) {
				hit.put("product" + products + "." + e.getKey(), e.getValue());
			}
			return this;
		}

		/** The action's values go in under "productAction.". */
		public ScreenViewBuilder setProductAction(ProductAction action) {
			for (Map.Entry<String, String> e : action.values.entrySet()) {
				hit.put("productAction." + e.getKey(), e.getValue());
			}
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(hit);
		}
	}
}
