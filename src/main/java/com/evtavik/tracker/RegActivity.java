/*
 * Registration reuses the whole login flow and reply handling; only the request address differs.
 */
package com.evtavik.tracker;

/**
 * Регистрация нового пользователя: как вход, но другой запрос.
 */
public class RegActivity extends LoginActivity {
    @Override
    String url() {
        return "http://tracker.example/app/reg.php";
    }
}
