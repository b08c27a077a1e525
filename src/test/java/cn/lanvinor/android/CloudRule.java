package cn.lanvinor.android;

import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

import standin.CloudStandIn;

/** Runs the cloud stand-in from stubs/ for one test and points the app at it. */
public final class CloudRule extends ExternalResource {
    public CloudStandIn server;

    @Override
    protected void before() throws Exception {
        server = CloudStandIn.start(Paths.get("stubs/cloud-data.json"), 0);
        System.setProperty("api.base.url", server.baseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("api.base.url");
    }
}
