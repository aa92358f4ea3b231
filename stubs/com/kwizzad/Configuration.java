// Stand-in for Kwizzad's configuration: context, API key and debug flag given to init.
package com.kwizzad;

import android.content.Context;

public class Configuration {

	public final Context context;
	public final String apiKey;
	public final boolean debug;

	private Configuration(Builder builder) {
		context = builder.context;
		apiKey = builder.apiKey;
		debug = builder.debug;
	}

	public static class Builder {
		private Context context;
		private String apiKey;
		private boolean debug;

		public Builder applicationContext(Context context) {
			this.context = context;
			return this;
		}

		public Builder apiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Builder debug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public Configuration build() {
			return new Configuration(this);
		}
	}
}
