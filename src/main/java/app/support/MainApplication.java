package app.support;

import ru.dalrira.KapukiKanuki.utils.PurchaseHandler;

/**
 * Adds nothing, so all behaviour comes from PurchaseHandler.
 */
public class MainApplication extends PurchaseHandler
{

}
