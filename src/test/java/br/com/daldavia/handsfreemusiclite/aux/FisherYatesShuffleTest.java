/*
 * Checks that a six-track shuffle starting at track 4 cycles through one fixed order, forwards and
 * back.
 */
package br.com.daldavia.handsfreemusiclite.aux;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FisherYatesShuffleTest {

	@Test
	public void nextVisitsEveryTrackOnceAfterTheCurrentOneThenRepeatsAndPreviousGoesBack() {
		FisherYatesShuffle shuffle = new FisherYatesShuffle(6, 4);
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++)
			order.add(shuffle.next());
		// Five draws plus track 4 give six distinct tracks only if none repeats.
		HashSet<Integer> visited = new HashSet<Integer>(order);
		visited.add(4);
		assertEquals(6, visited.size());

		// Next wraps to 4, then repeats the first draw.
		assertEquals(4, shuffle.next());
		assertEquals(order.get(0).intValue(), shuffle.next());
		assertEquals(4, shuffle.previous());
		assertEquals(order.get(4).intValue(), shuffle.previous());
	}
}
