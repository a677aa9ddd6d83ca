package kd.bos.algo;

/** Stand-in for the platform's JoinType. */
public enum JoinType {
    INNER, LEFT
}
