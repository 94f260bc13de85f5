/*
 * The start and stop calls bracket one pass over an application instance; returning false from
 * validateMediaCaster drops that caster.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Lets an application decide, at each watchdog pass, which of its media casters still run.
 */
public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);
	public boolean validateMediaCaster(IMediaCaster mediaCaster);
	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
}
