/*
 * Holds one global tick counter that instances advance, any code reads statically, and clears
 * resets to zero.
 */
package unnamed;

public final class GameClock
{
	private static long ticks;
	
	public static final long getTicks()
	{
		return ticks;
	}
	
	public final void addTicks(long amount)
	{
		ticks += amount;
	}
	
	public static void initStatics()
	{}
	
	public static void clears()
	{
		ticks = 0L;
	}
	
	static
	{
		Static.regClass(5);
		initStatics();
	}
}
