package kd.bos.entity.property;

/**
 * Stand-in for the platform's parent property of a tree basedata (a reference to a row of the same
 * entity). Long numbers of such entities join the numbers of the path with the delimiter "!".
 */
public class ParentBasedataProp extends GroupProp {
	private static final String LONG_NUMBER_DLM = "!";

	public ParentBasedataProp(String name) {
		super(name);
	}

	public String getLongNumberDLM() {
		return LONG_NUMBER_DLM;
	}
}
