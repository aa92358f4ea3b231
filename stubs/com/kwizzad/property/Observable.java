// Stand-in for Kwizzad's observable values: keeps the last value and gives it to each subscriber, now and on each change.
package com.kwizzad.property;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Observable<T> {

	private T value;
	private final List<Consumer<T>> subscribers = new ArrayList<>();

	public Observable<T> observe() {
		return this;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
		for (Consumer<T> subscriber : new ArrayList<>(subscribers)) {
			subscriber.accept(value);
		}
	}

	void subscribe(Consumer<T> subscriber) {
		subscribers.add(subscriber);
		if (value != null) {
			subscriber.accept(value);
		}
	}

	void unsubscribe(Consumer<T> subscriber) {
		subscribers.remove(subscriber);
	}
}
