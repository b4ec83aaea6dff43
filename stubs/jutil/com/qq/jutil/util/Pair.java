// Stand-in for Tencent's jutil Pair, which no registry serves.
package com.qq.jutil.util;

public class Pair<A, B> {
	public A first;
	public B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> makePair(A first, B second) {
		return new Pair<A, B>(first, second);
	}
}
