package jp.garrerix.ayakashi;

/**
 * Legacy purchase authentication (#buycheck x android old). The service it asked is gone, so it
 * ends at once and leaves avg.authentication.bought as it is; phase 35 then resumes the script.
 */
class THttps {
	THttps(Avg avg) {
	}

	void authentication1() {
	}

	boolean tick() {
		return false;
	}

	void destroy() {
	}
}
