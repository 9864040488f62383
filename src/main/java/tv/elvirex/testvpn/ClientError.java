/*
 * Turns failures into user-facing messages: a Failure exception carries a Code, and an Operation
 * formats a message that ends with a short reference made of the operation's one-letter prefix and
 * the code's two-digit number. code() pulls the Code back out of a thrown exception, also one
 * wrapped by an executor, and returns a fallback otherwise.
 */
package tv.elvirex.testvpn;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

final class ClientError {
    static class Failure extends IOException {
        final Code code;

        Failure(Code code) {
            // The exception message is the enum constant's name, not the user text.
            super(code.name());
            this.code = code;
        }
    }

    enum Code {
        ADDRESS("01"), DNS("02"), TIMEOUT("03"), NETWORK("04"), TLS("05"),
        REDIRECT("06"), LOGIN("07"), HTTP_ACCESS("08"), HTTP_MISSING("09"),
        RATE_LIMIT("10"), SERVER_UNAVAILABLE("11"), HTTP_OTHER("12"),
        RESPONSE_FORMAT("13"), ACCESS("14"), NO_RELEASE("15"),
        RELEASE_CHANGED("16"), PART_REQUEST("17"), PART_INVALID("18"),
        SERVICE_REQUEST("19"), RESPONSE_SIZE("20"), NO_HTTP_RESPONSE("21"),
        STORAGE("22"), APK_UNREADABLE("23"), APK_PACKAGE("24"),
        APK_SIGNATURE("25"), VPN_PERMISSION("26"), NO_APPS("27"),
        NO_PROFILES("28"), PROFILE_INVALID("29"), VPN_NO_RESPONSE("30"),
        VPN_START("31"), INSTALLER("32"), INSTALL_PERMISSION("33"),
        FRAGMENT_PACKETS("34"), FRAGMENT_LENGTH("35"),
        FRAGMENT_DELAY("36"), FRAGMENT_COUNT("37"), VPN_STOP("38"),
        ACCESS_REQUIRED("39"), ACCESS_INVALID("40"), ACCESS_UNAVAILABLE("41"),
        ORDER_INVALID("42"), ORDER_PENDING("43"), ORDER_CONFLICT("44"), CHECKOUT_UNAVAILABLE("45"),
        PAYMENT_MISMATCH("46"), PAYMENT_CONFLICT("47"), CHECKOUT_URL("48"), QR_ENCODING("49");

        private final String number;

        Code(String number) { this.number = number; }
    }

    /**
     * Prefixes are not unique: CONNECT and DISCONNECT share "C", and CREATE_ORDER and SHOW_QR
     * share "P".
     */
    enum Operation {
        CONNECT("C", "Не удалось подключиться"),
        DISCONNECT("C", "Не удалось отключиться"),
        CHECK_UPDATE("U", "Не удалось проверить обновление"),
        DOWNLOAD_UPDATE("D", "Не удалось скачать обновление"),
        INSTALL_UPDATE("I", "Не удалось установить обновление"),
        CHECK_ACCESS("A", "Не удалось проверить доступ"),
        CREATE_ORDER("P", "Не удалось создать заказ"),
        SHOW_QR("P", "Не удалось показать QR-код"),
        SAVE_SETTINGS("S", "Проверьте значение");

        private final String prefix;
        private final String text;

        Operation(String prefix, String text) {
            this.prefix = prefix;
            this.text = text;
        }

        String message(Code code) {
            // Example: CREATE_ORDER.message(ORDER_PENDING) ends in "(P-43)".
            return text + " (" + prefix + '-' + code.number + ')';
        }
    }

    // Unwraps executor failures and falls back when the cause carries no code.
    static Code code(Throwable cause, Code fallback) {
        // Only one level of ExecutionException is unwrapped. A Failure nested deeper yields the
        // fallback.
        if (cause instanceof ExecutionException) cause = cause.getCause();
        return cause instanceof Failure ? ((Failure) cause).code : fallback;
    }

    private ClientError() {}
}
