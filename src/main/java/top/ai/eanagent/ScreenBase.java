package top.ai.eanagent;

/**
 * Empty abstract type: it declares no members and no constructor.
 */
public abstract class ScreenBase {}
