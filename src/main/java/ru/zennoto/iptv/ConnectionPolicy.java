/*
 * Decides how playback load and connection failures are treated. It sorts failure type strings
 * into transient ones, finds the HTTP response error anywhere in a cause chain, reads its status
 * and Retry-After header, and stops the player retrying some HTTP statuses. The static helpers are
 * independent, and status and retrySeconds both reach the response through response.
 */
package ru.zennoto.iptv;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class ConnectionPolicy extends DefaultLoadErrorHandlingPolicy {
    /**
     * Matches the listed names exactly, or any name of the form player_error_-5NN_2004, such as
     * player_error_-503_2004.
     */
    static boolean transientFailure(String type) {
        return Arrays.asList("first_frame_timeout", "buffer_timeout", "resolve_timeout",
                "player_error_1_2000", "player_error_1_2001", "player_error_1_2002",
                "player_error_-429_2004").contains(type)
                || type.matches("player_error_-5[0-9][0-9]_2004");
    }

    /**
     * Walks at most 12 throwables down the cause chain, so a cyclic or very deep chain still ends;
     * null if none is an HTTP response error.
     */
    static HttpDataSource.InvalidResponseCodeException response(Throwable error) {
        int depth = 0;
        while (error != null && depth++ < 12) {
            if (error instanceof HttpDataSource.InvalidResponseCodeException) {
                return (HttpDataSource.InvalidResponseCodeException) error;
            }
            error = error.getCause();
        }
        return null;
    }

    /**
     * 0 means no HTTP response error was found in the chain.
     */
    static int status(Throwable error) {
        HttpDataSource.InvalidResponseCodeException response = response(error);
        return response == null ? 0 : response.responseCode;
    }

    /**
     * Reads the first value of a Retry-After header, matched in any letter case. A number of
     * seconds is clamped to 1–300, so "600" gives 300 and "0" gives 1. Otherwise it is read as an
     * RFC 1123 date, and the seconds until it are rounded up and clamped: 1500 ms ahead gives
     * (1500 + 999) / 1000 = 2, and a past date gives 1. now is epoch ms. With no response or no
     * header the result is fallback.
     */
    static int retrySeconds(Throwable error, int fallback, long now) {
        HttpDataSource.InvalidResponseCodeException response = response(error);
        if (response == null) {
            return fallback;
        }
        for (Map.Entry<String, List<String>> item : response.headerFields.entrySet()) {
            if (!"Retry-After".equalsIgnoreCase(item.getKey())
                    || item.getValue() == null || item.getValue().isEmpty()) {
                continue;
            }
            String value = item.getValue().get(0).trim();
            try {
                return (int) Math.max(1L, Math.min(300L, Long.parseLong(value)));
            } catch (Exception ignored) {
            }
            try {
                long target = ZonedDateTime.parse(value,
                        DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                return (int) Math.max(1L, Math.min(300L,
                        (target - now + 999L) / 1000L));
            } catch (Exception ignored) {
                // A value that is neither form ends the search with fallback, without looking at
                // any later header.
                return fallback;
            }
        }
        return fallback;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        int code = status(loadErrorInfo.exception);
        // These statuses are not retried by the player.
        if (code == 401 || code == 403 || code == 404 || code == 410 || code == 429) {
            return C.TIME_UNSET;
        }
        // Every other status, and errors without one, get the default policy's delay.
        return super.getRetryDelayMsFor(loadErrorInfo);
    }
}
