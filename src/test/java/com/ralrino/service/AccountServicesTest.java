/*
 * Checks the account services that the sharing context starts: which types the resolver lists, how
 * each panel service fails to connect, how Gmail recipients survive a token change, how upload
 * text is escaped, what each service supports, and which accounts each licence level unlocks.
 * Every test that needs beans opens its own context through startSharing and closes it with
 * try-with-resources, so state set on one service does not reach the next test. Expected error
 * texts are built with message from the same context, so they follow whatever locale that context
 * resolves.
 */
package com.ralrino.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.service.account.AccountDto;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.GmailService;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.security.AccessChecker;
import com.ralrino.service.security.AccessCheckerImpl;
import com.ralrino.tools.HtmlCleaner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class AccountServicesTest extends SharingTest {

    @Test
    void eachSignInEndsInTheProgramsOwnError() throws Exception {
        // An EnumMap keeps its keys in the declaration order of AccountType, so its key list below
        // doubles as the expected order of the panel services.
        Map<AccountType, String> errors = new EnumMap<>(AccountType.class);
        errors.put(AccountType.EVERNOTE, "error.account.disconnected"); // the maker's server holds no token
        errors.put(AccountType.FACEBOOK, "error.account.disconnected");
        errors.put(AccountType.GMAIL, "error.account.disconnected");
        errors.put(AccountType.ONEDRIVE, "error.account.disconnected");
        try (AnnotationConfigApplicationContext context = startSharing()) {
            context.getBean(SettingService.class).setEmail("me@example.org"); // signed in on the start page
            AccountServiceResolver resolver = context.getBean(AccountServiceResolver.class);
            // The resolver lists only these five types, although DROPBOX, DRIVE and YOUTUBE also
            // resolve to services further down.
            assertEquals(Arrays.asList(AccountType.EMAIL, AccountType.EVERNOTE, AccountType.FACEBOOK, AccountType.GMAIL, AccountType.ONEDRIVE),
                    resolver.getTypes());
            // With the email setting filled in, the email service counts as connected, and it is
            // the one listed type missing from the panel list checked next.
            assertTrue(resolver.getService(AccountType.EMAIL).isConnected());
            List<AccountService> panelServices = resolver.getServices(true);
            // The panel list must hold exactly the four types of the map, in the same order.
            assertEquals(new ArrayList<>(errors.keySet()), panelServices.stream().map(AccountService::getType).collect(Collectors.toList()));
            for (AccountService service : panelServices) {
                assertFalse(service.isConnected());
                // connect must fail rather than return; assertThrows hands back the exception so
                // its message can be checked.
                ConnectException error = assertThrows(ConnectException.class, service::connect);
                // The message id is formatted with the service's display name as its only
                // argument.
                assertEquals(message(context, errors.get(service.getType()), service.getServiceName()), error.getMessage());
            }
        }
    }

    @Test
    void gmailKeepsTheRecipientsSetWhenItsTokenIsRenewed() throws Exception {
        try (AnnotationConfigApplicationContext context = startSharing()) {
            GmailService gmail = context.getBean(GmailService.class);
            // The account's email becomes the sole recipient until the recipients are edited.
            gmail.setAccount(new AccountDto("token", null, "me@example.org"));
            assertEquals(Collections.singletonList("me@example.org"), gmail.getRecipients());
            // Recipients are entered as one comma-separated string; getRecipients must split it
            // and drop the space, giving the two addresses below.
            gmail.recipientsProperty().setValue("team@example.org, boss@example.org");
            // Renewing the token must not reset the recipients to the account's email.
            gmail.setToken("renewed");
            assertEquals(Arrays.asList("team@example.org", "boss@example.org"), gmail.getRecipients());
        }
    }

    /**
     * The emoji is one code point written as a surrogate pair; it must come out as a single
     * numeric reference, 128512, not two halves, while the accented letter gets its named entity
     * and the break splits the text into div blocks.
     */
    @Test
    void uploadTextIsEscapedWholeCharactersAtATime() {
        // Evernote and OneDrive send the call's text through this
        assertEquals("<div>caf&eacute; &#128512;</div><div>ok</div>", HtmlCleaner.fixHtml("caf\u00e9 \ud83d\ude00<br>ok"));
    }

    @Test
    void servicesSupportTheirUploadsAndTypesWithoutServiceNone() throws Exception {
        try (AnnotationConfigApplicationContext context = startSharing()) {
            AccountServiceResolver resolver = context.getBean(AccountServiceResolver.class);
            // The first two services support every upload type, in enum order, while the third
            // supports none.
            assertEquals(Arrays.asList(UploadType.values()), resolver.getService(AccountType.EMAIL).getSupportedUploads());
            assertEquals(Arrays.asList(UploadType.values()), resolver.getService(AccountType.EVERNOTE).getSupportedUploads());
            assertEquals(Collections.emptyList(), resolver.getService(AccountType.FACEBOOK).getSupportedUploads());
            // These three types are left out of the resolver's listed types but still resolve to
            // services.
            for (AccountType type : Arrays.asList(AccountType.DROPBOX, AccountType.DRIVE, AccountType.YOUTUBE)) {
                AccountService service = resolver.getService(type);
                // Each of these services is identified by its lower-case enum name, e.g. DROPBOX
                // gives "dropbox".
                assertEquals(type.toString().toLowerCase(), service.getServiceId());
                assertFalse(service.supports(UploadType.VIDEO));
                assertFalse(service.isConnected());
                // open on an unconnected service throws the generic connect error formatted with
                // the service name.
                assertEquals(message(context, "error.account.service.connect", service.getServiceName()),
                        assertThrows(ConnectException.class, service::open).getMessage());
            }
        }
    }

    @Test
    void eachAccountNeedsThePermissionOfItsLicenceType() throws Exception {
        // The expected strings list the granted types alphabetically with single spaces, matching
        // how granted builds its result.
        String free = "DROPBOX", premium = "DROPBOX EMAIL EVERNOTE FACEBOOK GMAIL YOUTUBE", pro = "DRIVE DROPBOX EMAIL EVERNOTE FACEBOOK GMAIL ONEDRIVE YOUTUBE";
        try (AnnotationConfigApplicationContext context = startSharing()) {
            AccountServiceResolver resolver = context.getBean(AccountServiceResolver.class);
            // Neither flag set leaves only DROPBOX; premium adds five types, and pro adds DRIVE
            // and ONEDRIVE on top of those six.
            assertEquals(free, granted(resolver, false, false));
            assertEquals(premium, granted(resolver, true, false));
            assertEquals(pro, granted(resolver, false, true));
        }
    }

    /**
     * Builds a second, short-lived context holding only the access checker and a licence proxy, so
     * permissions come from the given flags while the services still come from the sharing
     * context's resolver. The proxy answers isPro with isPro and every other licence method with
     * isPremium.
     */
    private static String granted(AccountServiceResolver resolver, boolean isPremium, boolean isPro) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(LicenseService.class, () -> (LicenseService) Proxy.newProxyInstance(LicenseService.class.getClassLoader(),
                    new Class[]{LicenseService.class}, (proxy, method, args) -> method.getName().equals("isPro") ? isPro : isPremium));
            context.register(AccessCheckerImpl.class);
            context.refresh();
            AccessChecker checker = context.getBean(AccessChecker.class);
            StringBuilder types = new StringBuilder();
            // Types are sorted by name rather than declaration order, so the result is
            // alphabetical whatever order the enum declares.
            for (AccountType type : Arrays.stream(AccountType.values()).sorted((a, b) -> a.name().compareTo(b.name())).collect(Collectors.toList())) {
                if (checker.isGranted(resolver.getService(type).getRequiredPermission())) {
                    // A space goes before every name but the first, e.g. DROPBOX then EMAIL gives
                    // "DROPBOX EMAIL".
                    types.append(types.length() > 0 ? " " : "").append(type);
                }
            }
            return types.toString();
        }
    }
}
