/**
 * A script variable, declared by the '7' command and read by the '9' conditions.
 */
final class Variable {
	/**
	 * Keeps the case it was declared with; script lines may name it in any case.
	 */
	String name;
	int value;
}
