/*
 * Wraps a D2DClient as a service module: the constructor only keeps the Services, and Init builds
 * the client from a URI and secret and registers it with the hub, which then receives user
 * updates.
 */
package com.jalnolix.gsd2d;

import logging.Logger;

import d2d.D2DClient;

import core.ServiceModule;
import core.Services;

public class GSD2DService implements ServiceModule
{
	public Services services = null;
	public D2DClient d2d = null;
	
	public GSD2DService (Services services)
	{
		Logger.info("Created GSD2DService");
		this.services = services;
	}
	
	public Services GetServices ()
	{
		return this.services;
	}
	
	public void Init (String uri, String secret)
	{
		Logger.info("Initing D2D service: " + uri);
		d2d = new D2DClient(this, uri, secret);
		services.getHub().addModule(d2d);
	}

	@Override
	public boolean IsInitialized ()
	{
		// Becomes true only once Init has created the client.
		return this.d2d != null;
	}

	@Override
	public void OnUserUpdated ()
	{
		d2d.onUserUpdated();
	}
}
