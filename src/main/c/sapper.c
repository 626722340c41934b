/* libsapper: lays the mines of a Miner board (Miner.nvMined). */
#include <jni.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

static int seeded = 0;

/* rows*cols ints in row-major order: -1 for a mine, else the count of mines among the eight
 * neighbours; exactly mineCount mines at random places. */
JNIEXPORT jintArray JNICALL Java_com_oblenex_sapper_Miner_nvMined(JNIEnv *env, jobject self,
		jint rows, jint cols, jint mineCount)
{
	int count = rows * cols, i, r, c, dr, dc;
	if (rows <= 0 || cols <= 0 || mineCount < 0 || mineCount > count)
		return NULL;
	int *order = malloc(sizeof(int) * count), *cells = calloc(count, sizeof(int));
	if (order == NULL || cells == NULL) {
		free(order);
		free(cells);
		return NULL;
	}
	if (!seeded) {
		srandom((unsigned) time(NULL) ^ ((unsigned) getpid() << 16));
		seeded = 1;
	}
	for (i = 0; i < count; i++)
		order[i] = i;
	/* the first mineCount places of a partial Fisher-Yates shuffle hold the mines */
	for (i = 0; i < mineCount; i++) {
		int j = i + (int) (random() % (count - i)), t = order[i];
		order[i] = order[j];
		order[j] = t;
		cells[order[i]] = -1;
	}
	for (r = 0; r < rows; r++)
		for (c = 0; c < cols; c++) {
			if (cells[r * cols + c] == -1)
				continue;
			for (dr = -1; dr <= 1; dr++)
				for (dc = -1; dc <= 1; dc++)
					if ((dr || dc) && r + dr >= 0 && r + dr < rows && c + dc >= 0 && c + dc < cols
						&& cells[(r + dr) * cols + c + dc] == -1)
						cells[r * cols + c]++;
		}
	jintArray result = (*env)->NewIntArray(env, count);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, count, cells);
	free(order);
	free(cells);
	return result;
}
