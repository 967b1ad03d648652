package br.com.daldavia.handsfreemusiclite.aux;

import java.util.Random;

/*
* This class returns random musics, with no repetition, with the Fisher-Yates
* random shuffling algorithm. It also featured built-in undo/redo operations.
* The size of the music's pool is its parameter. It must be passed in the
* constructor.
*/
public class FisherYatesShuffle {
	/* The pool of shuffled musics */
	private int[] pool;
	/* We need an actual position on our array structure */
	private int actualPos = 0;
	/* The size of our musics' pool */
	private int size = 0;
	/* Our randomizer ;) */
	private Random rnd = null;

	/**
	 * lastId must lie in 0..sz-1; otherwise i reaches pool.length and pool[i] indexes past the
	 * end. It is placed at index 0 so next() starts after it.
	 */
	public FisherYatesShuffle(int sz, int lastId) {
		init(sz);
		int i = 0;
		while(i < pool.length && pool[i] != lastId)
			i++;
		
		pool[i] = pool[0];
		pool[0] = lastId;
	}
	
	private void init(int sz) {
		pool = new int[sz];
		size = sz;
		
		rnd = new Random();
		
		for (int i = 0; i < size; i++)
			pool[i] = size - i - 1;
		
		shuffleArray();
	}
	
	public int next() {
		int ret = -1;
		
		// Past the last index the order wraps to 0 and repeats unchanged.
		if(actualPos >= this.pool.length - 1) {
			actualPos = 0;
			ret = pool[actualPos];
		}
		else
			ret = pool[++actualPos];
		
		return ret;
	}

	public int previous() {
		int ret = -1;

		if(actualPos <= 0) {
			actualPos = pool.length - 1;
			ret = pool[actualPos];
		}
		else
			ret = pool[--actualPos];
		
		return ret;
	}

    private void shuffleArray() {
    	int index, temp;
    	
    	for (int i = pool.length - 1; i > 0; i--) {
    		// Index 0 is never chosen, so pool[0] keeps its initial value size-1 through the
    		// shuffle.
    		do {
    			index = rnd.nextInt(i + 1);
    		}while(index == 0);
    	
    		temp = pool[index];
    		pool[index] = pool[i];
    		pool[i] = temp;
    	}
    }
}
