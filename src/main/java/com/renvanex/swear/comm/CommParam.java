package com.renvanex.swear.comm;

/**
 * Values shared between screens while the app runs.
 */
public class CommParam {

	/** E-mail or user name of the logged-in account. */
	public static String Account = "";

	/** The user's total points. */
	public static int Score;

	/** Points the last action earned; the next screen shows them and sets this back to 0. */
	public static int Else_Earn_Score;

	/** Login bonus, shown once by MyPageActivity. */
	public static int Login_Earn_Score;

	/** Sign-up bonus, shown once by MyPageActivity. */
	public static int Register_Earn_Score;

	/** Id of the user whose chat screen is open ("" when none). */
	public static String chatUsid = "";

	/** Domains suggested while an e-mail address is typed; each starts with '@'. */
	public static final String[] tipsEmails = { "@qq.com", "@163.com", "@126.com",
			"@sina.com", "@sohu.com", "@gmail.com", "@hotmail.com", "@yahoo.com" };
}
