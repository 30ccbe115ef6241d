/** Callback invoked with page data before loading has finished. */
interface EarlyHook {
    void early(PageData p);
}
