/* Stand-in for the application server's client scripts, served under /cf_scripts: data only. */
