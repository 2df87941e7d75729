/*
 * Reports whether a page loader is still active, returning the inverse of its cancelled flag, so
 * it reads true until the loader is cancelled.
 */
package app.ui;

import java.util.function.BooleanSupplier;

public final class InverseFlagSupplier implements BooleanSupplier
{
	public final int kind;
	public final PageLoader loader;

	public InverseFlagSupplier(PageLoader loader, int kind)
	{
		this.kind = kind;
		this.loader = loader;
	}

	@Override
	public final boolean getAsBoolean()
	{
		boolean cancelled = false;
		switch (kind)
		{
			case 0:
				// Both kinds read the same flag.
				cancelled = loader.cancelled;
				break;
			default:
				cancelled = loader.cancelled;
				break;
		}
		return !cancelled;
	}
}
