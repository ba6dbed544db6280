package com.renmezo.ltm.base;

/**
 * Base of the launcher screen: a BaseActivity with its analytics report and contact dialog.
 */
public class AskingPointHelper extends BaseActivity {

}
