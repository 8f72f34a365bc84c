/*
 * Wraps a screen design in the report engine's runnable type; the design handle is replaced only
 * by a ScreenDesignHandle, and other non-report handles are rejected.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.infoapp.model.api.ScreenDesignHandle;

import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.impl.ReportRunnable;
import org.eclipse.birt.report.engine.api.script.element.IReportDesign;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

public class ScreenRunnable extends ReportRunnable
{

	ScreenRunnable( IReportEngine reportEngine, ScreenDesignHandle design )
	{
		super( reportEngine, design );
	}

	public void setDesignHandle( DesignElementHandle design )
	{
		if ( design instanceof ScreenDesignHandle )
		{
			this.designHandle = design;
		}
		if ( !( design instanceof ReportDesignHandle ) )
		{
			throw new IllegalArgumentException(
					"the argument must be instance of ScreenDesignRunnable" );
		}
	}

	/**
	 * Returns null, so callers get no script-level design object for a screen.
	 */
	public IReportDesign getDesignInstance( )
	{
		return null;
	}
}
