package com.beldario.appid1443.map_module;

/**
 * OAuth 1.0a provider for ServiceBuilder. Requests are only signed with a fixed token, so the
 * token endpoints and the authorization URL are never used.
 */
public class ScribeApi extends org.scribe.builder.api.DefaultApi10a {

	@Override
	public String getRequestTokenEndpoint() {
		return null;
	}

	@Override
	public String getAccessTokenEndpoint() {
		return null;
	}

	@Override
	public String getAuthorizationUrl(org.scribe.model.Token requestToken) {
		return null;
	}
}
