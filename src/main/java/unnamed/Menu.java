package unnamed;

/**
 * Stack of state ids: a screen pushes the state to come back to, and pop() returns the newest.
 */
final class Menu {
	private final int[] states;
	private int size;

	Menu(int capacity) {
		states = new int[capacity];
	}

	void push(int state) {
		// The system menu pushes on every confirm and nothing pops those entries, so a full stack
		// drops its oldest entry; pops only ever ask for the newest ones.
		if (size == states.length) {
			System.arraycopy(states, 1, states, 0, size - 1);
			size--;
		}
		states[size++] = state;
	}

	int pop() {
		return states[--size];
	}
}
