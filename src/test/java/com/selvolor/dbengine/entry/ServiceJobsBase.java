package com.selvolor.dbengine.entry;

import com.selvolor.dbengine.TestRoot;

import org.junit.BeforeClass;

/** The test root started and a Service over it, shared by the job tests of Service. */
public abstract class ServiceJobsBase {
	protected static Service g_service;

	@BeforeClass
	public static void startService() throws Exception {
		TestRoot.start();
		g_service = new Service();
	}
}
